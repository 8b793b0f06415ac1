/*
 * Loads and shows ads from two networks: a Google interstitial and banner, and Facebook native ads
 * rendered into a given layout. Every loader first reads AppHelper.readStoredString and does
 * nothing when it equals "Success". The interstitial lives in one static field. loadInterstitialAd
 * creates it and requests an ad, each close triggers the next request, and showInterstitialAd
 * displays it either at once or on a call count kept in SharedPreferences. Both
 * isInterstitialLoaded and showInterstitialAd return false while that field is still null.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.orhanobut.logger.Logger;

import kk.helper.AppHelper;

public class AdManager {

    /**
     * Shared by all callers; stays null until loadInterstitialAd runs while the stored string is
     * not "Success".
     */
    public static InterstitialAd interstitialAd;

    /**
     * Lets a caller react when a native ad arrives in loadNativeAdWithCallback.
     */
    public interface AdLoadedCallback {
        void onAdReady();
    }

    public static void loadInterstitialAd(Activity context) {
        if (!AppHelper.readStoredString(context).equals("Success")) {
            // Each call replaces the static ad with a new one built on the application context and
            // starts its own request.
            interstitialAd = new InterstitialAd(context.getApplicationContext());
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Requesting again on close keeps a new ad loading for the next
                    // showInterstitialAd call.
                    requestInterstitial();
                }
            });
            requestInterstitial();
        }
    }

    public static void loadNativeAd(final LinearLayout adview, final Context context) {

        if (!AppHelper.readStoredString(context).equals("Success")) {

            String placement_id = "YOUR_PLACEMENT_ID";
            // A new NativeAd is made on every call. On load it is rendered at the 300 height type
            // and appended to adview; a load error leaves the layout untouched.
            final NativeAd nativeAd = new NativeAd(context, placement_id);
            nativeAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    NativeAdViewAttributes nativeAdViewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.parseColor("#eeeeee"))
                            .setTitleTextColor(Color.parseColor("#0f0f0f"))
                            .setButtonTextColor(Color.parseColor("#0f0f0f"))
                            .setDescriptionTextColor(Color.parseColor("#0f0f0f"))
                            .setButtonColor(Color.parseColor("#dd6fed"));

                    View nativeAdView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_300, nativeAdViewAttributes);

                    // addView appends, so repeated calls on the same layout stack several ad
                    // views.
                    adview.addView(nativeAdView);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            nativeAd.loadAd();
        }
    }

    public static void loadNativeAdWithCallback(final LinearLayout adview, final Context context, final AdLoadedCallback callback) {

        if (!AppHelper.readStoredString(context).equals("Success")) {

            String placement_id = "YOUR_PLACEMENT_ID";
            final NativeAd nativeAd = new NativeAd(context, placement_id);
            nativeAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Called before the ad view is rendered and added; on a load error the
                    // callback never runs.
                    callback.onAdReady();

                    NativeAdViewAttributes nativeAdViewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.parseColor("#eeeeee"))
                            .setTitleTextColor(Color.parseColor("#0f0f0f"))
                            .setButtonTextColor(Color.parseColor("#ffffff"))
                            .setDescriptionTextColor(Color.parseColor("#0f0f0f"))
                            .setButtonColor(Color.parseColor("#dd6fed"));

                    // Uses the smaller 120 height type than loadNativeAd, and its button text is
                    // white instead of dark.
                    View nativeAdView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_120, nativeAdViewAttributes);

                    adview.addView(nativeAdView);

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            nativeAd.loadAd();
        }
    }



    public static void loadBannerAd(final AdView adView, Context context) {

        if (!AppHelper.readStoredString(context).equals("Success")) {

            // The banner is made visible only once an ad has loaded, so a caller can keep it
            // hidden until then.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });


            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    public static boolean isInterstitialLoaded() {

        // False both before loadInterstitialAd has created the ad and while its request is still
        // pending.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return true;
        }

        return false;
    }

    /**
     * Shows the interstitial right away when showNow is set, otherwise only on every sixth call.
     */
    public static boolean showInterstitialAd(SharedPreferences preferences, boolean showNow) {

        if (interstitialAd != null) {
            // The counter starts at 1 when missing. Without showNow, calls that read 1 to 5 only
            // raise it. The call that reads 6 shows the ad if loaded and resets the count to 1, so
            // the ad appears on every sixth call. If no ad is loaded then, the count stays at 6
            // and the next call tries again.
            int adCount = preferences.getInt("fullad_count", 1);
            Logger.i("count :: " + adCount);
            if (showNow || adCount >= 6) {

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();

                    // A forced show leaves the counter as it was.
                    if (!showNow) {
                        preferences.edit().putInt("fullad_count", 1).commit();
                    }
                    return true;
                } else {
                    return false;
                }
            }

            if (!showNow) {
                preferences.edit().putInt("fullad_count", adCount + 1).commit();
            }

            return false;

        }
        return false;

    }

    /**
     * Reads the static field directly, so it may only run after loadInterstitialAd has set it. Its
     * two callers, the close listener and loadInterstitialAd itself, both meet that rule.
     */
    private static void requestInterstitial() {

        AdRequest.Builder adRequest = new AdRequest.Builder();
        interstitialAd.loadAd(adRequest.build());
    }


}
