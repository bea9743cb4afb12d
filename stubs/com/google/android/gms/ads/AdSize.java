/*
 * Stand-in for Google Mobile Ads' AdSize, which can't be had here: an ad's width and height in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {

    private final int height;

    /** The placeholder fills its row, so only the height is kept. */
    public AdSize(int width, int height) {
        this.height = height;
    }

    int getHeightInPixels(float density) {
        return (int) (height * density);
    }
}
