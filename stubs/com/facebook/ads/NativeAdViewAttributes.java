package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdViewAttributes: the colour setters the app
 * chains. NativeAdView's stand-in draws no ad, so the colours are not kept. Not the real SDK.
 */
public class NativeAdViewAttributes {

    public NativeAdViewAttributes setBackgroundColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonColor(int color) {
        return this;
    }
}
