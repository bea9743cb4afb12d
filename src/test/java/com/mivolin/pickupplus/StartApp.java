package com.mivolin.pickupplus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command of the README, not a test: runs the launcher, StartMenuActivity, under
 * Robolectric with the API stand-in running and api.url pointing at it, and prints what the start
 * screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        settle();
        System.out.println("API stand-in: " + api.url());
        System.out.println("Start screen (" + activity.getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
