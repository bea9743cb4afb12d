/*
 * Colors an activity's status bar and its header bar. Each setHeaderColors overload goes through
 * setStatusBarColor and then paints the header background. The overloads take hex strings, color
 * ints, or an explicit header layout.
 */
package com.mivolin.pickupplus.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivolin.pickupplus.R;

public class Theme {

    public static void setStatusBarColor(Activity activity, int color) {
        // Below API 21 this method does nothing, so only the header color changes on those
        // devices.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar color is applied only once translucency is off and the window draws
            // the system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    public static void setHeaderColors(Activity activity, String statusBarColorHex, String actionBarColorHex) {
        // parseColor throws IllegalArgumentException on a string it cannot read. A valid input
        // looks like "#FF0000".
        setStatusBarColor(activity, Color.parseColor(statusBarColorHex));
        // The activity's layout must hold a RelativeLayout with id header. Otherwise the cast
        // fails, or a missing view gives a null.
        RelativeLayout actionBar = (RelativeLayout) activity.findViewById(R.id.header);
        actionBar.setBackgroundColor(Color.parseColor(actionBarColorHex));
    }

    public static void setHeaderColors(Activity activity, int statusBarColor, int actionBarColor) {
        setStatusBarColor(activity, statusBarColor);
        RelativeLayout actionBar = (RelativeLayout) activity.findViewById(R.id.header);
        actionBar.setBackgroundColor(actionBarColor);
    }

    public static void setHeaderColors(Activity activity, RelativeLayout headerLayout, int statusBarColor, int actionBarColor) {
        setStatusBarColor(activity, statusBarColor);
        headerLayout.setBackgroundColor(actionBarColor);
    }

}
