package com.mivolin.pickupplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apistandin.ApiStandIn;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.AdMemory;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the API stand-in, started once on a free loopback port
 * before the app reads api.url. Each test starts from the seed and from a new install: the app's
 * singletons keep the first Context they were given, so they are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final ApiStandIn api = new ApiStandIn();

    static {
        try {
            api.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("api.url", api.url());
    }

    @Before
    public void newInstall() throws Exception {
        api.reset();
        clear(PrivateLocalStorage.class, "instance");
        clear(Utils.class, "instance");
        clear(AdMemory.class, "instance");
        clear(AppRate.class, "singleton");
        // Tasks run where they are started, so each request has ended when the call returns;
        // their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the main looper holds, animations included. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The sweet dialogs that are showing, oldest first. */
    protected static List<SweetAlertDialog> sweetDialogs() {
        List<SweetAlertDialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
                showing.add((SweetAlertDialog) dialog);
            }
        }
        return showing;
    }

    /** The newest sweet dialog that is showing. */
    protected static SweetAlertDialog sweet() {
        List<SweetAlertDialog> showing = sweetDialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    protected static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(R.id.confirm_button).performClick();
        settle();
    }

    protected static void click(View view) {
        view.performClick();
        settle();
    }

    protected static PrivateLocalStorage storage() {
        return PrivateLocalStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs carl in through the API, as the sign-in screen does, and stores his token. */
    protected static void signInCarl() throws Exception {
        storage().saveToken(call("POST", "login", "carl@mail.example:secret1", null).getString("content"));
    }

    /** A request to the API stand-in, made outside the app, to set up or read its state. */
    protected static JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(api.url() + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("X-Authorization", token);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException(conn.getResponseMessage());
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Opens the side menu from the screen on top and taps the item with that title. */
    protected static void menu(MainActivity activity, String item) {
        click(top(activity).getView().findViewById(R.id.btn_show_menu));
        click((View) withText(activity.getResideMenu(), item).get(0).getParent());
    }

    /** The fragment of the newest back stack entry. */
    protected static Fragment top(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /**
     * Taps the button, turns the screen while the request that it starts is still out, and then
     * lets that request end.
     */
    protected static void turnDuringRequest(Activity activity, View button) {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        click(button);
        activity.recreate();
        settle();
        requests.get(0).run();
        settle();
    }

    /** The class name of the activity that this one started last, or null. */
    protected static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the details of the card with that text on the screen on top. */
    protected static Fragment open(MainActivity activity, String text) {
        for (LinearLayout card : cards(top(activity))) {
            if (text(card).equals(text)) {
                click(card);
                return top(activity);
            }
        }
        throw new AssertionError("no card " + text);
    }

    /** The load-more button at the end of a list's container, or null. */
    protected static Button loadMore(Fragment fragment, int containerId) {
        ViewGroup container = fragment.getView().findViewById(containerId);
        View last = container.getChildAt(container.getChildCount() - 1);
        return last instanceof Button ? (Button) last : null;
    }

    /** The line cards of a list: its rows whose first child holds the text and copy button. */
    protected static List<LinearLayout> cards(Fragment fragment) {
        LinearLayout container = fragment.getView().findViewById(R.id.content_container);
        List<LinearLayout> cards = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(0) instanceof RelativeLayout) {
                cards.add((LinearLayout) row);
            }
        }
        return cards;
    }

    protected static String text(LinearLayout card) {
        return ((TextView) ((RelativeLayout) card.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** The text of the view with that id in a fragment. */
    protected static String shown(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Pulls a list's refresh layout down from the top. */
    protected static void pull(Fragment fragment) {
        View layout = fragment.getView().findViewById(R.id.pull_to_refresh);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {10, 400, 420, 420};
        for (int i = 0; i < actions.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
        }
        settle();
    }

    protected static int headerColor(Fragment fragment) {
        return ((ColorDrawable) fragment.getView().findViewById(R.id.header).getBackground()).getColor();
    }

    /** The views below root that show the given text, as TextView or Button. */
    protected static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }
}
