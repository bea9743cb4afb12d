/*
 * Stand-in for Google Mobile Ads' AdRequest, which can't be had here: what a load asks for. The
 * stand-in's loads need nothing from it, so the test devices that the app names are not kept.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
