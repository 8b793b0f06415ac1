/*
 * Robolectric tests that drive the colour theme screen, the lock-screen background grid, the
 * settings list and the lock screen settings page through real activity lifecycles. They check the
 * shared preferences each action writes and the intents it starts. The screens are chained by
 * hand: a test pops the intent an activity started from its shadow, checks the target class, and
 * builds the next activity from that same intent, so it walks the screens in the order a user
 * would. Helpers scroll list and grid views until the wanted position is laid out, and they drain
 * the main looper after clicks so that posted work has run before any assertion. The default
 * preferences and the theme image directory carry state from one screen to the next.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.Request;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.utils.PatternStorage;
import app.utils.ThemeHelper.LockScreenThemeType;
import inno.messagelocker.R;
import kk.applocker.ApplicationListActivity;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.PasswordChangeActivity;
import kk.applocker.PatternChangesActivity;
import kk.applocker.ThemeActivity;
import kk.helper.AppHelper;
import kk.new_ui.InfoActivity;

import static org.junit.Assert.*;
import static kk.applocker.MainScreenTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Colour themes, lock-screen backgrounds, the settings list and the lock screen settings page. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndSettingsTest {

    /**
     * The test application, fetched again in setUp so each test uses the one Robolectric created
     * for it.
     */
    private Application app;
    /**
     * Default preferences of that application, which the screens under test read and write, so the
     * assertions check their saved keys here.
     */
    private SharedPreferences prefs;

    /**
     * Runs before every test; the application and its preferences are new each time, but the theme
     * directory path is static, so the files in it are cleared here.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // themeDir is fixed when AppHelper loads, so it may still hold an earlier test's images
        File[] old = new File(AppHelper.themeDir).listFiles();
        // listFiles returns null when the directory does not exist yet; the loop then goes over an
        // empty array and deletes nothing.
        for (File f : old == null ? new File[0] : old) f.delete();
    }

    /**
     * Runs every task queued on the paused main looper that is due now, so work posted by clicks
     * and adapter updates is finished before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next activity started from the given one and fails unless it targets the expected
     * class; the returned intent is used to build that activity. If nothing was started, the null
     * intent makes getComponent throw and the test fails.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Scrolls the list to an adapter position and returns the view shown there. */
    private static View shown(AbsListView list, int pos) {
        // setSelection only asks for the position to be shown; after idling, a measure and layout
        // at the list's current size makes the list create child views around that position.
        list.setSelection(pos);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children are counted from the first visible position, so the adapter position is offset
        // by it: position 14 with first visible 12 is child 2. Returns null if the position is
        // still not laid out.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The theme grid's entry at index i of the theme list (after the header row). */
    private static View entry(GridView grid, int i) {
        // The header row spans every column, so theme i sits at adapter position columns + i; with
        // 3 columns, entry 11 is position 14.
        return shown(grid, grid.getNumColumns() + i);
    }

    /**
     * Starts a new PIN lock screen and returns its background image view, showing which background
     * a freshly opened lock screen picks up from the saved preferences.
     */
    private static ImageView shownOnPinLock() {
        return Robolectric.buildActivity(LocalLockPINActivity.class).setup().get()
                .findViewById(R.id.background_img);
    }

    /**
     * Grants everything the main screen checks before it shows its tabs: drawing over other apps,
     * usage access, and camera and storage permissions.
     */
    private ApplicationListActivity startMain() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A saved recovery address keeps the main screen from opening the recovery email screen on
        // start.
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        ApplicationListActivity main = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        // setup has already resumed the screen; idling runs the work its start posted, such as
        // loading the tabs.
        idle();
        return main;
    }

    @Test
    public void colourThemeFromPinLockMenuRecreatesAndBackReturns() {
        LocalLockPINActivity pin = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        shadowOf(pin).clickMenuItem(R.id.action_theme);
        ActivityController<ThemeActivity> controller =
                Robolectric.buildActivity(ThemeActivity.class, next(pin, ThemeActivity.class)).setup();
        ThemeActivity first = controller.get();
        idle();
        first.findViewById(R.id.theme3_but).performClick();
        idle();

        // The choice is saved as the theme number, 3 for the third button.
        assertEquals(3, prefs.getInt("current_theme", 0));
        // controller.get() now returns the recreated instance, so assertNotSame proves that
        // recreation happened.
        ThemeActivity again = controller.get();
        assertNotSame(first, again);
        assertEquals(ContextCompat.getColor(app, R.color.topbar_color3), again.getWindow().getStatusBarColor());
        ImageView ticked = (ImageView) again.findViewById(R.id.theme3_but);
        assertEquals(R.drawable.ic_tic, shadowOf(ticked.getDrawable()).getCreatedFromResId());
        ImageView unticked = (ImageView) again.findViewById(R.id.theme1_but);
        // A theme button that is not selected shows a bitmap drawable with no bitmap instead of
        // the tick.
        assertNull(((BitmapDrawable) unticked.getDrawable()).getBitmap());

        // Back does more than finish: it also starts the PIN screen again.
        again.onBackPressed();
        next(again, LocalLockPINActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void backgroundBuiltInThenOwnImageThroughCropperThenDeleted() throws Exception {
        // Tab index 2 holds the background grid.
        ApplicationListActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        idle();
        GridView grid = (GridView) main.findViewById(R.id.imageGrid);

        // Tapping the first built-in image saves it as a predefined background together with its
        // resource id, and ticks its entry.
        entry(grid, 0).findViewById(R.id.imageview1).performClick();
        assertEquals(LockScreenThemeType.PRE_DEFINED.ordinal(), prefs.getInt("lock_screen_theme_type", -1));
        assertEquals(R.drawable.img_1, prefs.getInt("lock_screen_theme_resource_id", -1));
        assertEquals(View.VISIBLE, entry(grid, 0).findViewById(R.id.selected_tic).getVisibility());
        // Tapping the selected image again clears the choice: both keys become -1 and the tick is
        // hidden. The getInt defaults differ from -1, so the assertions see stored values.
        entry(grid, 0).findViewById(R.id.imageview1).performClick();
        assertEquals(-1, prefs.getInt("lock_screen_theme_type", 0));
        assertEquals(-1, prefs.getInt("lock_screen_theme_resource_id", 0));
        assertEquals(View.GONE, entry(grid, 0).findViewById(R.id.selected_tic).getVisibility());

        // the upload entry comes after the 11 built-in images
        entry(grid, 11).findViewById(R.id.imageview1).performClick();
        // The upload entry starts the cropper for a result; built from that intent with no image
        // in it, the cropper asks for one with GET_CONTENT.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real image file is written to the cache so the cropper has something to decode; the
        // img_2 resource is copied raw.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (InputStream in = app.getResources().openRawResource(R.drawable.img_2)) {
            Files.copy(in, picked.toPath());
        }
        // Handing the picked file back lets the cropper finish with RESULT_OK and a result intent,
        // which then goes to the main screen under the original request.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The main screen saves the cropped picture as a file in the theme directory and stores
        // its path; its bytes equal those of the picked file.
        assertEquals(LockScreenThemeType.USER_DEFINED.ordinal(), prefs.getInt("lock_screen_theme_type", -1));
        File own = new File(prefs.getString("lock_screen_theme_path", ""));
        assertEquals(AppHelper.themeDir, own.getParent());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(own.toPath()));
        // The user image shows at index 11, the same place as the upload entry, and is ticked.
        View ownEntry = entry(grid, 11);
        assertEquals(View.VISIBLE, ownEntry.findViewById(R.id.selected_tic).getVisibility());
        ImageView background = shownOnPinLock();
        assertEquals(View.VISIBLE, background.getVisibility());
        // Glide loads the picture on threads of its own, then shows it on the main thread
        Request shown = (Request) background.getTag();
        waitFor(shown::isComplete);
        assertEquals(own, ReflectionHelpers.getField(shown, "model"));
        assertNotNull(background.getDrawable());

        // Deleting asks for confirmation first. After the positive button, the file is gone, the
        // type key is -1, and the grid is back to the header plus 12 entries: 11 built-in images
        // and the upload entry.
        ownEntry.findViewById(R.id.theme_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(own.exists());
        assertEquals(-1, prefs.getInt("lock_screen_theme_type", 0));
        assertEquals(grid.getNumColumns() + 12, grid.getCount());
        // A new PIN screen now hides its background view.
        assertEquals(View.GONE, shownOnPinLock().getVisibility());
    }

    @Test
    public void ownImageLeftOnStorageIsNotTickedWhenNoBackgroundIsSaved() throws Exception {
        // A file already in the theme directory is shown as a user image, even though no
        // background type is saved.
        new File(AppHelper.themeDir).mkdirs();
        Files.write(new File(AppHelper.themeDir, "1").toPath(), new byte[]{1});
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        idle();
        View ownEntry = entry((GridView) theme.findViewById(R.id.imageGrid), 11);
        // The entry offers deletion but has no tick, because the tick follows the saved type and
        // not the presence of the file.
        assertEquals(View.VISIBLE, ownEntry.findViewById(R.id.theme_delete).getVisibility());
        assertEquals(View.GONE, ownEntry.findViewById(R.id.selected_tic).getVisibility());
    }

    @Test
    public void settingsRowsOpenTheirPagesAndLeavingClosesTheChain() {
        ApplicationListActivity main = startMain();
        // The settings menu item opens the settings list; its intent is kept so the list's result
        // can be passed back to the main screen later.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = next(main, SettingActivity.class);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        idle();
        ListView list = (ListView) settings.findViewById(R.id.sett_listview);

        // position 0 is the get-premium header (nothing is bought)
        Class<?>[] pages = {GeneralSettingsFragment.class, PinFragment.class,
                BreakInAlertFragment.class, SecretDoorSettingsFragment.class};
        // Rows 1 to 4 each start IndividualSettingActivity, which puts the fragment for that row
        // into content_frame; each page is built from the intent its row started.
        for (int row = 1; row <= pages.length; row++) {
            list.performItemClick(shown(list, row), row, 0);
            IndividualSettingActivity page = Robolectric.buildActivity(IndividualSettingActivity.class,
                    next(settings, IndividualSettingActivity.class)).setup().get();
            idle();
            assertEquals(pages[row - 1],
                    page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        // Row 5 opens the info screen and row 6 a web page over http.
        list.performItemClick(shown(list, 5), 5, 0);
        next(settings, InfoActivity.class);
        list.performItemClick(shown(list, 6), 6, 0);
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        // With activity checking on, starting an intent that no activity resolves throws, and the
        // second tap on row 6 ends in the no-browser toast instead of a started page.
        shadowOf(app).checkActivities(true);
        list.performItemClick(shown(list, 6), 6, 0);
        assertEquals(app.getString(R.string.no_browser_found), ShadowToast.getTextOfLatestToast());

        // leaving the app from the general page closes it, the settings list and the main screen
        list.performItemClick(shown(list, 1), 1, 0);
        Intent generalIntent = next(settings, IndividualSettingActivity.class);
        ActivityController<IndividualSettingActivity> general =
                Robolectric.buildActivity(IndividualSettingActivity.class, generalIntent).setup();
        // Pausing the general page, as when the user leaves the app, finishes it with result code
        // 1234.
        general.pause();
        assertTrue(general.get().isFinishing());
        assertEquals(1234, shadowOf(general.get()).getResultCode());
        // The code is passed up the chain: the settings list finishes with the same code when it
        // receives it, and the main screen finishes when it receives it from the list.
        shadowOf(settings).receiveResult(generalIntent, 1234, shadowOf(general.get()).getResultIntent());
        assertTrue(settings.isFinishing());
        assertEquals(1234, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(settingsIntent, 1234, shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockScreenPagePatternSwitchAndChangeScreens() {
        // Row 2 of the settings list opens the lock screen page, which PinFragment shows.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        ListView list = (ListView) settings.findViewById(R.id.sett_listview);
        list.performItemClick(shown(list, 2), 2, 0);
        IndividualSettingActivity page = Robolectric.buildActivity(IndividualSettingActivity.class,
                next(settings, IndividualSettingActivity.class)).setup().get();
        idle();
        CompoundButton patternSwitch = (CompoundButton) page.findViewById(R.id.pattern_lock_switch);
        // The pattern switch starts off while no lock type is saved.
        assertFalse(patternSwitch.isChecked());

        // no pattern yet: the user is sent to draw one, locktype is left to that screen
        patternSwitch.performClick();
        next(page, PatternChangesActivity.class);
        assertFalse(prefs.contains("locktype"));

        // Once a pattern is stored, each tap sets locktype directly, first to the disable string
        // and then to the enable string.
        PatternStorage.savePattern("0,1,2,5", app);
        patternSwitch.performClick();
        assertEquals(app.getString(R.string.disable), prefs.getString("locktype", ""));
        patternSwitch.performClick();
        assertEquals(app.getString(R.string.enable), prefs.getString("locktype", ""));

        // The change rows open the PIN change screen and the pattern change screen.
        page.findViewById(R.id.change_pin_click).performClick();
        next(page, PasswordChangeActivity.class);
        page.findViewById(R.id.change_pattern_click).performClick();
        next(page, PatternChangesActivity.class);
    }
}
