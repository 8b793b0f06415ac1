/*
 * Drives the real settings activities under Robolectric. Work posted to the main looper runs only
 * when the test idles it, so each step that posts work is followed by idle() before its result is
 * checked. Helpers open the settings list, tap a row and launch the IndividualSettingActivity it
 * started, so each test follows the same path a user does; shared preferences are the main thing
 * asserted. The tests cover the break-in alert page with its photo list, the secret door decoys in
 * preview and real mode, and restoring a purchase with its effect on the settings header and
 * interstitial ads.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.a.a.d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.utils.AdManager;
import app.utils.PatternStorage;
import inno.messagelocker.R;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import kk.applocker.SplashScreen;
import kk.helper.AppHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Break-in alert page, secret door, purchase and ads. */
@RunWith(RobolectricTestRunner.class)
public class BreakInSecretDoorPurchaseTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each test starts with no interstitial ad, since purchaseAndAds asserts on whether one
        // loads.
        AdManager.interstitialAd = null;
    }

    @After
    public void tearDown() {
        // purchaseAndAds sets a product id through this call; putting null back keeps it from
        // reaching later tests.
        d.setPurchasedForTest(null);
    }

    private static void idle() {
        // Runs every task already posted to the main looper without moving the clock; delayed work
        // needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start, post-create, resume and becoming
        // visible.
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return ctl;
    }

    /** Taps settings-list row {@code position} (list positions, header included) and opens what it starts. */
    private static ActivityController<IndividualSettingActivity> openRow(SettingActivity settings, int position) {
        ListView list = settings.findViewById(R.id.sett_listview);
        list.performItemClick(null, position, 0);
        // Pops the next started intent. If the row started nothing, this is null and the assert
        // below fails with a NullPointerException.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(IndividualSettingActivity.class.getName(), started.getComponent().getClassName());
        return open(IndividualSettingActivity.class, started);
    }

    private static ActivityController<IndividualSettingActivity> page(int position) {
        // Builds a new SettingActivity on every call, so each page comes from a freshly built
        // list.
        return openRow(open(SettingActivity.class, null).get(), position);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File photo(File dir, String name, long time) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        // The modification time sets both the order and the time text on the intruder list.
        assertTrue(f.setLastModified(time));
        return f;
    }

    @Test
    public void breakInAlertPage() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Gives the device a front camera and the camera feature; without them the intruder switch
        // saves nothing (see intruderSwitchNeedsFrontCamera).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        File dir = new File(AppHelper.appDataDir + "/intruder");
        dir.mkdirs();
        // appDataDir is shared by the whole run: start from an empty photo folder
        for (File f : dir.listFiles()) f.delete();
        // The older file is written first, and the list must still show the newer one on top.
        File old = photo(dir, "intruder1000.jpg", 1_600_000_000_000L);
        File newer = photo(dir, "intruder2000.jpg", 1_700_000_000_000L);
        // Two unseen photos: the list shows this count once, then sets it back to 0.
        prefs.edit().putInt("new_intruder_count", 2).commit();

        IndividualSettingActivity a = page(3).get(); // header, general, lock screen, break-in alert
        View intruder = a.findViewById(R.id.intruder_switch);
        View shutter = a.findViewById(R.id.shutter_sound_switch);
        // The selfie pref defaults to on, so one click saves false; shutter sound defaults to off,
        // so one click saves true.
        intruder.performClick();
        assertFalse(prefs.getBoolean("intruder_selfie", true));
        shutter.performClick();
        assertTrue(prefs.getBoolean("shutter_sound", false));

        // The text is the stored count plus one: nothing stored shows "1 times", and picking list
        // item 4 below stores 4 and shows "5 times".
        assertEquals("1 times", text(a, R.id.intruder_times_text));
        a.findViewById(R.id.incorrect_code_click).performClick();
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 4, 4);
        idle();
        assertEquals(4, prefs.getInt("intruder_noof_times", 0));
        assertEquals("5 times", text(a, R.id.intruder_times_text));
        // Picking a choice also closes the picker.
        assertFalse(picker.isShowing());

        a.findViewById(R.id.breakin_howitsworked_click).performClick();
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(how.isShowing());
        assertEquals(a.getString(R.string.automatically_take_photo_when),
                ((TextView) how.findViewById(R.id.hints_text)).getText().toString());
        how.dismiss();

        a.findViewById(R.id.breakin_attempts_click).performClick();
        idle();
        // The hints show while new photos are unseen; the second visit at the end, after the count
        // was reset, hides them.
        assertEquals(View.VISIBLE, a.findViewById(R.id.hints_container).getVisibility());
        assertEquals("2 new intruder selfies captured", text(a, R.id.new_intruder_count_text));
        assertEquals(0, prefs.getInt("new_intruder_count", -1));
        ListView list = a.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        // This must match the screen's own date format for the texts below to be equal.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a");
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(fmt.format(new Date(newer.lastModified())), ((TextView) first.findViewById(R.id.time_text)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(fmt.format(new Date(old.lastModified())), ((TextView) second.findViewById(R.id.time_text)).getText().toString());

        first.findViewById(R.id.imagechild1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullimage1).getVisibility());
        // The full image replaces the list, and the first Back closes the image instead of the
        // page.
        assertEquals(View.GONE, list.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.fullimage1).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        first.findViewById(R.id.intruder_delete).performClick();
        // Only the tapped row's photo is deleted, and only that row leaves the list.
        assertFalse(newer.exists());
        assertTrue(old.exists());
        assertEquals(1, list.getAdapter().getCount());

        a.onBackPressed(); // back to the break-in alert page
        idle();
        assertNotNull(a.findViewById(R.id.intruder_switch));
        a.findViewById(R.id.breakin_attempts_click).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.hints_container).getVisibility());
    }

    /** Without a front camera the switch saves nothing and keeps showing the unset value (on). */
    @Test
    public void intruderSwitchNeedsFrontCamera() {
        IndividualSettingActivity a = page(3).get();
        View intruder = a.findViewById(R.id.intruder_switch);
        intruder.performClick();
        // Two clicks, so a switch that wrote on each toggle would still leave the key behind; the
        // contains check catches that.
        intruder.performClick();
        assertTrue(((android.widget.Checkable) intruder).isChecked());
        assertFalse(prefs.contains("intruder_selfie"));
    }

    /** Up from the intruder list stays on the screen; leaving the app afterwards still closes it with 1234. */
    @Test
    public void upFromIntruderListThenLeavingTheAppClosesTheScreen() {
        ActivityController<IndividualSettingActivity> page = page(3);
        IndividualSettingActivity a = page.get();
        a.findViewById(R.id.breakin_attempts_click).performClick();
        idle();
        // Up from the intruder list goes back to the settings page instead of finishing it.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertNotNull(a.findViewById(R.id.intruder_switch));
        assertFalse(a.isFinishing());
        // The test never calls finish(); the pause alone makes the page finish.
        page.pause();
        assertTrue(a.isFinishing());
        assertEquals(1234, shadowOf(a).getResultCode());
    }

    /** Opens the decoy that row {@code row} of the secret door page starts, long-presses it and comes back. */
    private static String chooseDecoy(ActivityController<IndividualSettingActivity> page, int row, int pressId) {
        IndividualSettingActivity a = page.get();
        a.findViewById(row).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The flag marks a preview started from settings, in which the decoy shows its bottom
        // hints and a toolbar with Up.
        assertTrue(started.getBooleanExtra("fromSettings", false));
        // Unlike the pause in upFromIntruderListThenLeavingTheAppClosesTheScreen, this pause must
        // not finish the page; the check below confirms it.
        page.pause().stop();
        SecretDoorFullViewActivity decoy = open(SecretDoorFullViewActivity.class, started).get();
        assertEquals(View.VISIBLE, decoy.findViewById(R.id.bottom_hints).getVisibility());
        // The long press chooses this decoy, or turns the door off if it was already chosen, and
        // shows the toast returned below.
        decoy.findViewById(pressId).performLongClick();
        shadowOf(decoy).clickMenuItem(android.R.id.home);
        assertTrue(decoy.isFinishing());
        assertFalse(a.isFinishing());
        // Coming back runs the page's resume path, which must refresh the labels and the switch
        // from the prefs.
        page.restart().resume();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void secretDoor() {
        ActivityController<IndividualSettingActivity> page = page(4);
        IndividualSettingActivity a = page.get();
        View sw = a.findViewById(R.id.secret_door_onoff);
        // The switch stays disabled until a decoy has been chosen.
        assertFalse(sw.isEnabled());

        assertEquals("Secret door activated", chooseDecoy(page, R.id.empty_gallery_click, R.id.emoji_image));
        // Empty gallery is stored as 1, loading screen as 2 and no decoy as 0.
        assertEquals(1, prefs.getInt("secret_door_value", 0));
        assertTrue(prefs.getBoolean("secret_door_onoff", false));
        assertEquals(a.getString(R.string.empty_gallery_screen) + "(selected)", text(a, R.id.empty_gallery_text));
        assertEquals(a.getString(R.string.loading_screen), text(a, R.id.loading_screen_text));
        assertTrue(sw.isEnabled());
        sw.performClick();
        assertFalse(prefs.getBoolean("secret_door_onoff", true));

        assertEquals("Secret door activated", chooseDecoy(page, R.id.loading_screen_click, R.id.emoji_image));
        assertEquals(2, prefs.getInt("secret_door_value", 0));
        // Choosing a decoy switches the door back on after it was turned off.
        assertTrue(((android.widget.Checkable) sw).isChecked());
        assertEquals(a.getString(R.string.loading_screen) + "(selected)", text(a, R.id.loading_screen_text));
        assertEquals(a.getString(R.string.empty_gallery_screen), text(a, R.id.empty_gallery_text));

        // real mode: the app's start shows the chosen decoy; a long press opens the PIN lock
        SplashScreen splash = open(SplashScreen.class, null).get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        // Without the preview flag, the decoy hides its toolbar and its hints.
        assertFalse(started.getBooleanExtra("fromSettings", true));
        SecretDoorFullViewActivity decoy = open(SecretDoorFullViewActivity.class, started).get();
        assertEquals(View.GONE, decoy.findViewById(R.id.my_awesome_toolbar).getVisibility());
        assertEquals(View.GONE, decoy.findViewById(R.id.bottom_hints).getVisibility());
        decoy.findViewById(R.id.emoji_image).performLongClick();
        // In real mode a long press leaves for the PIN lock and closes the decoy, keeping the
        // choice.
        assertEquals(LocalLockPINActivity.class.getName(), shadowOf(decoy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(decoy.isFinishing());
        assertEquals(2, prefs.getInt("secret_door_value", 0));
    }

    /** A long press on the chosen decoy turns the door off; in real mode the pattern lock opens only with a pattern. */
    @Test
    public void decoyLongPressRules() {
        ActivityController<IndividualSettingActivity> page = page(4);
        chooseDecoy(page, R.id.empty_gallery_click, R.id.emoji_image);
        // Choosing the selected decoy a second time turns the door off: the value is 0 and the
        // switch is off and disabled.
        assertEquals("Secret door deactivated", chooseDecoy(page, R.id.empty_gallery_click, R.id.emoji_image));
        assertEquals(0, prefs.getInt("secret_door_value", -1));
        assertFalse(prefs.getBoolean("secret_door_onoff", true));
        assertFalse(page.get().findViewById(R.id.secret_door_onoff).isEnabled());

        prefs.edit().putString("locktype", "enable").commit();
        // An intent without fromSettings, like the one SplashScreen sends in real mode.
        Intent real = new Intent().putExtra("type", SecretDoorFullViewActivity.SecretDoorScreen.EMPTY_GALLERY_SCREEN);
        for (Class<?> expected : new Class<?>[]{LocalLockPINActivity.class, LocalLockPatternActivity.class}) {
            Activity decoy = open(SecretDoorFullViewActivity.class, real).get();
            decoy.findViewById(R.id.emoji_image).performLongClick();
            assertEquals(expected.getName(), shadowOf(decoy).getNextStartedActivity().getComponent().getClassName());
            // Saving a pattern after the first pass makes the second pass open the pattern lock
            // instead of the PIN lock.
            PatternStorage.savePattern("1234", decoy);
        }
    }

    /** Restore purchase: the page finishes with 2233 and the settings list runs the purchase 600 ms later. */
    private static void restorePurchase(SettingActivity settings, int generalRow) {
        IndividualSettingActivity general = openRow(settings, generalRow).get();
        general.findViewById(R.id.restore_purchase_click).performClick();
        assertTrue(general.isFinishing());
        assertEquals(2233, shadowOf(general).getResultCode());
        // Hands the 2233 result to the settings list, which runs the purchase only after its 600
        // ms delay; hence idleFor.
        shadowOf(settings).receiveResult(general.getIntent(), 2233, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void purchaseAndAds() {
        SettingActivity settings = open(SettingActivity.class, null).get();
        ListView list = settings.findViewById(R.id.sett_listview);
        // There is one header row while nothing is bought, and it goes once the purchase is
        // restored.
        assertEquals(1, list.getHeaderViewsCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.get_premium_click).performClick();
        restorePurchase(settings, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the stand-in's purchase fails quietly
        // An empty stored string means nothing was bought.
        assertEquals("", AppHelper.readStoredString(settings));
        assertFalse(settings.isFinishing());

        AdManager.loadInterstitialAd(settings);
        assertNotNull(AdManager.interstitialAd);
        for (int call = 1; call <= 6; call++) {
            assertFalse(AdManager.showInterstitialAd(prefs, false)); // the 6th asks, but no ad ever loads
            // fullad_count is read with default 1 and rises by one per call up to 6: call 1 leaves
            // 2, call 5 leaves 6, and call 6 keeps 6.
            assertEquals(Math.min(call + 1, 6), prefs.getInt("fullad_count", 1));
        }

        // the billing stand-in now holds the product: opening settings restores the marker
        d.setPurchasedForTest("inno.messagelocker.inapp");
        settings = open(SettingActivity.class, null).get();
        // Opening settings alone writes the "Success" marker.
        assertEquals("Success", AppHelper.readStoredString(settings));
        restorePurchase(settings, 1);
        // Restoring again while bought shows the already-purchased message.
        assertEquals(settings.getString(R.string.you_have_already_purchased),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        settings = open(SettingActivity.class, null).get();
        list = settings.findViewById(R.id.sett_listview);
        // Once bought there is no header, so list positions shift down by one.
        assertEquals(0, list.getHeaderViewsCount());
        restorePurchase(settings, 0); // the general row is now first
        AlertDialog already = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.you_have_already_purchased), shadowOf(already).getMessage().toString());

        AdManager.interstitialAd = null;
        AdManager.loadInterstitialAd(settings);
        // Once bought, no ad is loaded, and trying to show one changes nothing.
        assertNull(AdManager.interstitialAd);
        assertFalse(AdManager.showInterstitialAd(prefs, false));
        // The count stays at the 6 reached above.
        assertEquals(6, prefs.getInt("fullad_count", 1));
    }
}
