/*
 * Stand-in for Google Mobile Ads' view ads, which can't be had here: no ad service is reached. A
 * load answers on the main thread with a plain placeholder ad, a grey box that says "Ad", and
 * tells the listener that the ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class BaseAdView extends FrameLayout {

    private AdListener adListener;
    private AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            showPlaceholder();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** The stand-in serves every unit the same placeholder. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(answer);
    }

    /** Drops a load that has not answered yet, the listener and the ad shown. */
    public void destroy() {
        handler.removeCallbacks(answer);
        adListener = null;
        removeAllViews();
    }

    private void showPlaceholder() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.GRAY);
        int height = adSize != null ? adSize.getHeightInPixels(density) : (int) (50 * density);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}
