package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the events the app overrides, all empty. The
 * stand-ins never fill an ad, so none is ever called. Not the real SDK.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
