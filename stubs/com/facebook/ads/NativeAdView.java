package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's NativeAdView: render gives an empty view, since no
 * native ad ever loads. Not the real SDK.
 */
public class NativeAdView {

    public enum Type {
        HEIGHT_120,
        HEIGHT_300
    }

    public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
        return new View(context);
    }
}
