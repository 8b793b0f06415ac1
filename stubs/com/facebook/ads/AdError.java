package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: what NativeAd.loadAd reports, always a no-fill.
 * Not the real SDK.
 */
public class AdError {
}
