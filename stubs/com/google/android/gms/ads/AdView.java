package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView: an empty FrameLayout that never fills an ad, so its
 * listener is never called. Not the real SDK.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        // Never called back: no ad ever loads.
    }

    public void loadAd(AdRequest request) {
        // No ad network here: the view stays as the layout left it.
    }
}
