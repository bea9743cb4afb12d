package com.mivolin.pickupplus.utils;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mivolin.pickupplus.R;

/**
 * Holds the start screen's interstitial until MainActivity shows it. The answer to the ad request
 * dismisses the progress dialog handed over by loadInterstitial, which moves a waiting Start on.
 */
public class AdMemory {
    private static AdMemory instance = null;
    private Context context;
    private InterstitialAd mInterstitialAd;
    private SweetAlertDialog progress;
    private boolean adReceived = false;

    public static AdMemory getInstance(Context c) {
        if (instance == null) {
            instance = new AdMemory();
            instance.context = c.getApplicationContext();
        }
        return instance;
    }

    public void loadInterstitial(SweetAlertDialog progressDialog) {
        progress = progressDialog;
        adReceived = false;
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                answerReceived();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed ad is an answer too: Start goes on, and MainActivity's show of an
                // ad that did not load does nothing.
                answerReceived();
            }
        });
    }

    private void answerReceived() {
        adReceived = true;
        if (progress != null) {
            progress.dismiss();
        }
    }

    public void requestNewInterstitial() {
        // Once ads are removed no ad is asked for, and the answer comes at once so that Start
        // still moves on; MainActivity then has no loaded ad to show.
        if (PrivateLocalStorage.getInstance(context).hasRemovedAds()) {
            answerReceived();
            return;
        }
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean hasAdReceived() {
        return adReceived;
    }

    public void setAdReceived(boolean received) {
        adReceived = received;
    }

    public InterstitialAd getMInterstitialAd() {
        return mInterstitialAd;
    }
}
