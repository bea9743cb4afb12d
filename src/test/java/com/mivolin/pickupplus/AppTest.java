package com.mivolin.pickupplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistandin.ApiStandIn;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.AdMemory;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    protected static void cancel(SweetAlertDialog dialog) {
        dialog.findViewById(R.id.cancel_button).performClick();
        settle();
    }

    protected static void click(View view) {
        view.performClick();
        settle();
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
