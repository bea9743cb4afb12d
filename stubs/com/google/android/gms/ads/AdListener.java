/*
 * Stand-in for Google Mobile Ads' AdListener, which can't be had here: the callbacks that a
 * loaded or failed ad sends to the app. Nothing happens unless the app overrides them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
