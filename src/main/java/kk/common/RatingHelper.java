/*
 * Builds implicit intents for sharing text, opening links and the store page, and for leaving to
 * the home screen. Each method starts the activity at once from the given activity. Only rateApp
 * handles a missing target app, by falling back from the market scheme to the web store page.
 */
package kk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Share, link and store intents used from the menus and the about screen.
 */
public class RatingHelper {

    /**
     * shareApp and rateApp append this app's package name to this prefix.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    // Set once by MyApplication.onCreate; nothing reads it yet.
    private static int initValue;

    public static void init(int value) {
        initValue = value;
    }

    // Sends plain text through the system chooser.
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapped in a chooser, so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    // Shares the message followed by this app's store link.
    public static void shareApp(Activity activity, String message) {
        // The result is the message, a line break, then the store address ending in the package
        // name.
        shareText(activity, message + "\n" + STORE_URL + activity.getPackageName());
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openFacebookPage(Activity activity, String url) {
        openUrl(activity, url);
    }

    public static void openTwitterPage(Activity activity, String url) {
        openUrl(activity, url);
    }

    // Opens this app's page in the store app, or on the web when no store app is installed.
    public static void rateApp(Activity activity) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles the market
            // scheme, and the catch turns that into the web address.
            openUrl(activity, "market://details?id=" + activity.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(activity, STORE_URL + activity.getPackageName());
        }
    }

    // Opens another app's store link, as given by the suggestion server.
    public static void openStoreLink(Activity activity, String link) {
        openUrl(activity, link);
    }

    // The lock screens' toolbar home button leaves to the device home screen, like Back does.
    public static void handleHomeButton(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // finish() removes this screen, so coming back to the app does not show it again.
        activity.finish();
    }
}
