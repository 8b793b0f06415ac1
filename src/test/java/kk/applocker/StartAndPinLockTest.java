/*
 * Robolectric tests cover SplashScreen routing, the PIN lock on first and later runs, the intruder
 * photo, the PIN lock menu and the lockout countdown screen. State is seeded through default
 * shared preferences, the logininfo table, PatternStorage and files in the app's files directory.
 * Activities are launched and their started intents followed by class name. Keypad input goes
 * through tagged keys, and the main-looper clock is advanced to reach delayed results and timer
 * ends.
 */
package kk.applocker;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;

import app.settings.SecretDoorEmptyGalleryFragment;
import app.settings.SecretDoorFullViewActivity;
import app.settings.SecretDoorLoadingScreenFragment;
import app.utils.PatternStorage;
import inno.messagelocker.R;
import kk.helper.AppHelper;
import kk.helper.DbManager;
import kk.new_ui.InfoActivity;
import kk.new_ui.PasswordAttemptActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start routing, the PIN lock (first and later runs, intruder photo, menu) and the lockout countdown. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPinLockTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every task due by then; idle(0) runs
	 * only what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	private Activity launchSplash() {
		return launch(SplashScreen.class, null);
	}

	/** The class the activity started last (and clears it), or null. */
	private static String started(Activity activity) {
		// The returned intent is removed, so a second call yields the following start or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Starts the activity the given one started, with its intent. */
	private static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is loaded from the intent's component name, so any started activity can be
		// followed; an intent must have been started.
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Presses PIN keys: digits, 'L' and 'R' for the bottom left and right keys (tags 10 and 12). */
	private static void type(Activity pinLock, String keys) {
		View pad = pinLock.findViewById(R.id.keyContainer);
		for (char c : keys.toCharArray()) {
			// 'L' maps to tag 10, 'R' to 12, '0' to 11 and other digits to their own value.
			int tag = c == 'L' ? 10 : c == 'R' ? 12 : c == '0' ? 11 : c - '0';
			pad.findViewWithTag(tag).performClick();
		}
		// Two seconds of clock time after the last key let delayed reactions to the keys run
		// before the caller asserts.
		idle(2000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String storedPin() {
		SQLiteDatabase db = new DbManager(app).dbHelper.getReadableDatabase();
		try (Cursor c = db.rawQuery("select password from logininfo", null)) {
			// Only the first row is read, and null means the table is empty.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	private void storePin(String pin) {
		ContentValues row = new ContentValues();
		row.put("password", pin);
		new DbManager(app).insertRow(row, "logininfo");
	}

	@Test
	public void splashRoutesToPinPatternNoPatternDialogAndSecretDoors() throws Exception {
		// With nothing stored, the splash screen starts the PIN lock.
		assertEquals(LocalLockPINActivity.class.getName(), started(launchSplash()));

		prefs.edit().putString("locktype", app.getString(R.string.enable)).commit();
		PatternStorage.savePattern("1235", app);
		assertEquals(LocalLockPatternActivity.class.getName(), started(launchSplash()));

		// The pattern2 file must exist to be deleted. With it gone and a PIN stored, the splash
		// starts nothing and shows a dialog. Its positive button sets locktype to disable, empties
		// logininfo and starts the PIN lock.
		assertTrue(new File(app.getFilesDir(), "pattern2").delete());
		storePin("1234");
		Activity splash = launchSplash();
		assertNull(started(splash));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.pattern_lock_change_algorithm),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(app.getString(R.string.disable), prefs.getString("locktype", null));
		assertNull(storedPin());
		assertEquals(LocalLockPINActivity.class.getName(), started(splash));

		Class<?>[] screens = {SecretDoorEmptyGalleryFragment.class, SecretDoorLoadingScreenFragment.class};
		// secret_door_value 1 shows the empty-gallery fragment and 2 the loading-screen fragment
		// inside SecretDoorFullViewActivity.
		for (int value = 1; value <= 2; value++) {
			prefs.edit().putBoolean("secret_door_onoff", true).putInt("secret_door_value", value).commit();
			SecretDoorFullViewActivity door = (SecretDoorFullViewActivity) follow(launchSplash());
			assertEquals(screens[value - 1],
					door.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
	}

	@Test
	public void firstRunCreatesPinTypedTwiceAndOpensAppList() throws Exception {
		Activity pin = follow(launchSplash());
		assertEquals(app.getString(R.string.create_password_4_8), text(pin, R.id.txtDisplay));

		// "123R" is refused as too short and "12345R" moves to re-enter. "12346R" then mismatches,
		// giving the incorrect toast, a return to create and nothing stored.
		type(pin, "123R");
		assertEquals(app.getString(R.string.create_password_4_8), text(pin, R.id.txtDisplay));
		type(pin, "12345R");
		assertEquals(app.getString(R.string.re_enter_password), text(pin, R.id.txtDisplay));
		type(pin, "12346R");
		assertEquals(app.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.create_password_4_8), text(pin, R.id.txtDisplay));
		assertNull(storedPin());
		assertNull(started(pin));

		// The same five digits confirmed twice are stored and open the app list.
		type(pin, "12345R12345R");
		assertEquals("12345", storedPin());
		assertEquals(ApplicationListActivity.class.getName(), started(pin));
	}

	@Test
	public void laterRunUnlocksTakesOneIntruderPhotoAndServesMenu() throws Exception {
		storePin("2580");
		prefs.edit().putInt("intruder_noof_times", 1).putBoolean("intruder_selfie", true).commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		File intruderDir = new File(AppHelper.appDataDir, "intruder");
		java.util.List<String> before = intruderDir.exists() ? java.util.Arrays.asList(intruderDir.list()) : java.util.Collections.emptyList();
		int photosBefore = before.size();

		Activity pin = follow(launchSplash());
		// On a later run, four digits are checked without pressing R, and a wrong PIN shows
		// wrong_password.
		type(pin, "1111");
		assertEquals(app.getString(R.string.wrong_password), text(pin, R.id.txtDisplayAfterCreatePin));
		type(pin, "1112");
		assertEquals(0, prefs.getInt("new_intruder_count", 0));
		type(pin, "1113");
		// Polls for up to 50 × 100 ms of real time, idling each round, because nothing here forces
		// the photo to be written inline.
		for (int i = 0; i < 50 && (!intruderDir.exists() || intruderDir.list().length == photosBefore); i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertEquals(photosBefore + 1, intruderDir.list().length);
		// Exactly one new file named intruder followed by digits and .jpg must have appeared.
		assertEquals(1, intruderDir.list((dir, name) -> !before.contains(name) && name.matches("intruder\\d+\\.jpg")).length);
		assertEquals(1, prefs.getInt("new_intruder_count", 0));
		// A fourth wrong try takes no further photo and leaves the count at 1.
		type(pin, "1114");
		assertEquals(1, prefs.getInt("new_intruder_count", 0));
		assertNull(started(pin));

		// Without a registered mail address, forget shows an apology dialog. About starts
		// InfoActivity and theme starts ThemeActivity.
		shadowOf(pin).clickMenuItem(R.id.action_forget_bin);
		assertEquals(app.getString(R.string.sorry_you_are_not_register_mailid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(pin).clickMenuItem(R.id.action_about);
		assertEquals(InfoActivity.class.getName(), started(pin));
		shadowOf(pin).clickMenuItem(R.id.action_theme);
		assertTrue(follow(pin) instanceof ThemeActivity);

		pin = follow(launchSplash());
		// Three of the four digits of 2580 start nothing; the fourth completes the match and
		// unlocks.
		type(pin, "258");
		assertNull(started(pin));
		type(pin, "0");
		assertEquals(ApplicationListActivity.class.getName(), started(pin));
	}

	/** Stores the lockout state as the app reads it and opens the countdown screen. */
	private Activity lockout(String previousLevel) throws Exception {
		// The state is written as a serialized String holding JSON. lastUpdated is now, so the
		// full wait remains, and previous_level selects its length.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), "PasswordAttempts")))) {
			out.writeObject("{\"noOfAttemps\":5,\"totalNoOfAttempts\":5,\"lastUpdated\":" + System.currentTimeMillis()
					+ ",\"level\":\"VERY_HIGH\",\"previous_level\":\"" + previousLevel + "\"}");
		}
		return launch(PasswordAttemptActivity.class, null);
	}

	@Test
	public void lockoutShowsTriesCountsDownThenOpensLockByType() throws Exception {
		String[] expected = {LocalLockPINActivity.class.getName(), LocalLockPatternActivity.class.getName()};
		for (String next : expected) {
			Activity lockout = lockout("NORMAL");
			// NORMAL gives a 20-second wait. The timer drops by 5 over 5 s, and after 21 s in all
			// the lock for the current type is started.
			assertTrue(text(lockout, R.id.text_msg).startsWith("That's 5 incorrect entries in a row.\nPlease wait 20 seconds"));
			int first = Integer.parseInt(text(lockout, R.id.text_timer).trim());
			idle(5000);
			assertEquals(first - 5, Integer.parseInt(text(lockout, R.id.text_timer).trim()));
			assertNull(started(lockout));
			idle(16000);
			assertEquals(next, started(lockout));

			// After the first round the pattern lock type is set, so the second round expects the
			// pattern lock.
			prefs.edit().putString("locktype", app.getString(R.string.enable)).commit();
			PatternStorage.savePattern("1235", app);
		}
	}

	@Test
	public void lockoutWaitGrowsWithLevelAndEndsAtOnceWhenStateUnreadable() throws Exception {
		String[][] levels = {{"MEDIUM", "40 seconds", "40"}, {"HIGH", " 1:00 minutes", "60"}, {"VERY_HIGH", " 2:00 minutes", "120"}};
		for (String[] level : levels) {
			Activity lockout = lockout(level[0]);
			assertTrue(text(lockout, R.id.text_msg).contains("Please wait " + level[1] + " before"));
			long wait = Long.parseLong(level[2]) * 1000;
			// Idles to 8 s before the wait ends, then 1 s past it. For MEDIUM that is 32 s with
			// nothing started, then 41 s with the PIN lock started.
			idle(wait - 8000);
			assertNull(started(lockout));
			idle(9000);
			assertEquals(LocalLockPINActivity.class.getName(), started(lockout));
		}

		// A file that is not a serialized object reads as 0 entries, and the PIN lock starts
		// without waiting.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "PasswordAttempts"))) {
			out.write("garbage".getBytes());
		}
		Activity lockout = launch(PasswordAttemptActivity.class, null);
		assertTrue(text(lockout, R.id.text_msg).startsWith("That's 0 incorrect entries"));
		assertEquals(LocalLockPINActivity.class.getName(), started(lockout));
	}

	@Test
	public void pinKeysEditRefuseNineDigitsAndQuit() throws Exception {
		Activity pin = follow(launchSplash());
		// The ninth digit is refused, and the display holds eight slots.
		type(pin, "123456789");
		assertEquals(app.getString(R.string.create_password_4_8), text(pin, R.id.txtDisplay));
		assertEquals(8, ((android.view.ViewGroup) pin.findViewById(R.id.passcode_display)).getChildCount());
		// After the nine digits, this ends with 12345678 stored.
		type(pin, "L8R12345678R");
		assertEquals("12345678", storedPin());

		pin = follow(launchSplash());
		// On a later run, R removes the second "1 2"'s 2, leaving "1". "2345678" then completes
		// 12345678 and unlocks.
		type(pin, "12R2345678");
		assertEquals(ApplicationListActivity.class.getName(), started(pin));
		pin = follow(launchSplash());
		// On a later run, L starts an intent in the home category.
		type(pin, "L");
		assertTrue(shadowOf(pin).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
