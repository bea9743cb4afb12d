package com.mivolin.pickupplus.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * Sizes and colours shared by the screens. Keeps the first Context passed to getInstance, like
 * PrivateLocalStorage.
 */
public class Utils {
    private static Utils instance = null;
    private Context context;

    public static Utils getInstance(Context c) {
        if (instance == null) {
            instance = new Utils();
            instance.context = c.getApplicationContext();
        }
        return instance;
    }

    /**
     * dp times the display density, rounded; negative values too, for negative margins.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each of red, green and blue times factor; the alpha is kept.
     */
    public int darker(int color, float factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }
}
