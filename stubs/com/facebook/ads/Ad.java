package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: the type listeners receive. Not the real SDK.
 */
public interface Ad {
}
