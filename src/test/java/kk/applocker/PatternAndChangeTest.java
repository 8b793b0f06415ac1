/*
 * Robolectric tests drive the pattern lock, the pattern change screen and the PIN change screen
 * the way a user would. Each test seeds state in default shared preferences, PatternStorage or the
 * logininfo table. It then launches through SplashScreen or IndividualSettingActivity and follows
 * the started intents with the helpers below. Touches and key clicks are followed by idling the
 * paused main looper so UI updates land before the assertions. The assertions check label text,
 * toasts, stored values and the next started activity.
 */
package kk.applocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import app.priletia.PatternView;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import app.utils.PatternStorage;
import inno.messagelocker.R;
import kk.helper.AppHelper;
import kk.helper.DbManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pattern lock, changing the pattern, changing the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PatternAndChangeTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs only the main-looper tasks that are due now, without moving the clock; delayed work
	 * such as the pattern reset stays queued until a test calls idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that {@code from} started last, which must be of class {@code type}. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, which the touch
		// helper needs because it asserts the pattern view has a non-zero size.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private LocalLockPatternActivity startPatternLock(String pattern) {
		// The enable locktype plus a saved pattern makes SplashScreen start the pattern lock,
		// which follow then asserts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("locktype", app.getString(R.string.enable)).commit();
		PatternStorage.savePattern(pattern, app);
		return follow(start(SplashScreen.class, new Intent()), LocalLockPatternActivity.class);
	}

	private Activity openSetting(int rowId) {
		// The settings screen is opened as the PIN type and the given row is clicked; callers
		// follow whatever activity that click started.
		Intent intent = new Intent(app, IndividualSettingActivity.class)
				.putExtra("title", app.getString(R.string.pin)).putExtra("type", SettingActivity.SettingType.PIN);
		Activity settings = start(IndividualSettingActivity.class, intent);
		settings.findViewById(rowId).performClick();
		return settings;
	}

	/** Draws one stroke through the given cells as a finger would. */
	private static void draw(Activity activity, int... cells) {
		drawOn(activity.findViewById(android.R.id.content), cells);
		idle();
	}

	/** Sends the touches of one stroke through the given cells to the pattern view under root. */
	public static void drawOn(View root, int... cells) {
		PatternView view = root.findViewById(R.id.patternView);
		assertTrue("pattern view not laid out", view.getWidth() > 0 && view.getHeight() > 0);
		// Each cell is a third of the padded content area, e.g. a 300-pixel-wide view with no
		// padding gives cw = 100.
		float cw = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
		float ch = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
		long t = SystemClock.uptimeMillis();
		// Runs cells.length + 1 times: DOWN on the first cell, MOVE on each later cell, then UP
		// repeated on the last cell through Math.min. For 0,3,6,7 this is DOWN@0, MOVE@3, MOVE@6,
		// MOVE@7, UP@7.
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Touches land at the centre of a cell, with column cell % 3 and row cell / 3. Cell 5
			// gives x = padLeft + cw·2.5 and y = padTop + ch·1.5; event times t + i rise by 1 ms
			// per event.
			MotionEvent event = MotionEvent.obtain(t, t + i, action,
					view.getPaddingLeft() + cw * (cell % 3 + 0.5f), view.getPaddingTop() + ch * (cell / 3 + 0.5f), 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static PatternView.DisplayMode mode(Activity activity) {
		// displayMode is read by reflection from the view's field, so renaming that field breaks
		// these tests.
		return ReflectionHelpers.getField(activity.findViewById(R.id.patternView), "displayMode");
	}

	private static String info(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textview_info)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Stores {@code pin} as the PIN lock would, then opens change PIN from the settings screen. */
	private PasswordChangeActivity openChangePin(String pin) {
		ContentValues row = new ContentValues();
		row.put("password", pin);
		new DbManager(app).insertRow(row, "logininfo");
		return follow(openSetting(R.id.change_pin_click), PasswordChangeActivity.class);
	}

	/** Types the digits on the change-PIN keypad (keys tagged 1-9, 11 for 0), then OK (12). */
	private static void typePin(Activity activity, String pin) {
		View keys = activity.findViewById(R.id.keyContainer);
		for (char c : pin.toCharArray()) {
			// '0' maps to tag 11 and other digits to their own value, so '7' clicks the key tagged
			// 7.
			keys.findViewWithTag(c == '0' ? 11 : c - '0').performClick();
		}
		keys.findViewWithTag(12).performClick();
		idle();
	}

	private static String pinText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txtDisplay)).getText().toString();
	}

	private String storedPins() {
		// Every row is read and comma-joined, so if the old PIN row remained, the result would
		// read "1234,56780" rather than one value.
		SQLiteDatabase db = new DbManager(app).dbHelper.getReadableDatabase();
		StringBuilder pins = new StringBuilder();
		try (Cursor cursor = db.rawQuery("select password from logininfo", null)) {
			while (cursor.moveToNext()) pins.append(pins.length() == 0 ? "" : ",").append(cursor.getString(0));
		}
		db.close();
		return pins.toString();
	}

	@Test
	public void patternLockFromStartRefusesWrongThenOpensMainScreen() {
		LocalLockPatternActivity lock = startPatternLock("0-1-2-5-8");
		assertEquals(app.getString(R.string.draw_pattern_to_unlock), info(lock));

		// 0-3-6-7 differs from the stored 0-1-2-5-8, so the test expects try_again, Wrong mode and
		// the drawn path kept until the clock moves.
		draw(lock, 0, 3, 6, 7);
		assertEquals(app.getString(R.string.try_again), info(lock));
		assertEquals(PatternView.DisplayMode.Wrong, mode(lock));
		assertEquals("0-3-6-7", ((PatternView) lock.findViewById(R.id.patternView)).getPatternString());
		// After 600 ms of clock time the drawing is cleared and the prompt restored, and a wrong
		// pattern has started nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("", ((PatternView) lock.findViewById(R.id.patternView)).getPatternString());
		assertEquals(PatternView.DisplayMode.Correct, mode(lock));
		assertEquals(app.getString(R.string.draw_pattern_to_unlock), info(lock));
		assertNull(shadowOf(lock).getNextStartedActivity());

		// The stored pattern starts ApplicationListActivity and finishes the lock screen.
		draw(lock, 0, 1, 2, 5, 8);
		Intent next = shadowOf(lock).getNextStartedActivity();
		assertEquals(ApplicationListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(lock.isFinishing());
	}

	/** A front camera (Robolectric's) and the folder CameraHelper writes to; photos are written inline. */
	private File frontCameraAndPhotoDir() {
		// The camera feature and a front-facing camera at index 0 are what the intruder selfie
		// needs here. Running AsyncTask work on the calling thread puts any photo on disk before
		// count reads the folder.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return new File(AppHelper.appDataDir + "/intruder");
	}

	private static int count(File dir) { // the folder is fixed per run; other tests may have filled it
		String[] files = dir.list();
		return files == null ? 0 : files.length;
	}

	/** Draws a wrong pattern {@code times} times; returns the intruder counts and new photos after each. */
	private String wrongTries(boolean selfie, int times) {
		File dir = frontCameraAndPhotoDir();
		// Files already in the folder are counted first, so only photos taken in this call are
		// reported.
		int before = count(dir);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// intruder_noof_times is 1; the expected results show the count and photo appearing on the
		// third wrong try, not the first.
		prefs.edit().putInt("intruder_noof_times", 1).putBoolean("intruder_selfie", selfie).commit();
		LocalLockPatternActivity lock = startPatternLock("0-1-2-5-8");
		StringBuilder seen = new StringBuilder();
		for (int attempt = 1; attempt <= times; attempt++) {
			// 6-7-8-5 never matches. Each round waits 600 ms so the view resets before the next
			// stroke, then appends "count/newPhotos", e.g. "1/1" after the third round.
			draw(lock, 6, 7, 8, 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			seen.append(' ').append(prefs.getInt("new_intruder_count", 0)).append('/').append(count(dir) - before);
		}
		return seen.toString().trim();
	}

	@Test
	public void wrongPatternsPastTheLimitTakeOneIntruderPhoto() {
		// intruder_noof_times 1: the third wrong try takes the photo, later ones take none
		assertEquals("0/0 0/0 1/1 1/1", wrongTries(true, 4));
	}

	@Test
	public void intruderSelfieOffTakesNoPhoto() {
		// With the selfie off, the intruder count also stays 0 after three wrong tries.
		assertEquals("0/0 0/0 0/0", wrongTries(false, 3));
	}

	@Test
	public void forgotPatternOpensPinLockFromPatternLock() {
		LocalLockPatternActivity lock = startPatternLock("0-1-2-5-8");
		// The forget item's dialog must carry forgot_pattern_msg. Its positive button starts the
		// PIN lock with fromPatternLock set to true.
		shadowOf(lock).clickMenuItem(R.id.action_forget_bin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.forgot_pattern_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		LocalLockPINActivity pin = follow(lock, LocalLockPINActivity.class);
		assertTrue(pin.getIntent().getBooleanExtra("fromPatternLock", false));
	}

	@Test
	public void changePatternFromSettingsSavesItAndNextStartOpensPatternLock() {
		Activity settings = openSetting(R.id.change_pattern_click);
		PatternChangesActivity change = follow(settings, PatternChangesActivity.class);

		// Three dots are refused with connect_4dots and the drawing is cleared at once.
		draw(change, 0, 1, 2);
		assertEquals(app.getString(R.string.connect_4dots), info(change));
		assertEquals("", ((PatternView) change.findViewById(R.id.patternView)).getPatternString());

		draw(change, 0, 4, 8, 5);
		assertEquals(app.getString(R.string.pattern_detected), info(change));
		click(change, R.id.button_confirm);
		assertEquals(app.getString(R.string.redraw_pattern_to_confirm), info(change));
		// A redraw that differs from 0-4-8-5 gives the not-match toast and returns to the first
		// prompt, and nothing is saved.
		draw(change, 0, 4, 8, 7);
		click(change, R.id.button_confirm);
		assertEquals(app.getString(R.string.pattern_change_not_match), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.draw_an_unlock_pattern), info(change));
		assertNull(PatternStorage.loadPattern(app));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		// The same four dots drawn and confirmed twice are saved in PatternStorage's dash-joined
		// form "2-4-6-7", and the screen finishes.
		draw(change, 2, 4, 6, 7);
		click(change, R.id.button_confirm);
		draw(change, 2, 4, 6, 7);
		click(change, R.id.button_confirm);
		assertEquals(app.getString(R.string.pattern_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("2-4-6-7", PatternStorage.loadPattern(app));
		assertTrue(change.isFinishing());

		// This test never sets locktype, so the route to the pattern lock here rests on what the
		// change screen stored.
		LocalLockPatternActivity lock = follow(start(SplashScreen.class, new Intent()), LocalLockPatternActivity.class);
		draw(lock, 2, 4, 6, 7);
		assertEquals(ApplicationListActivity.class.getName(),
				shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changePinFromSettingsReplacesTheStoredPin() {
		PasswordChangeActivity change = openChangePin("1234");
		// openChangePin stored 1234, so the first prompt asks for the old PIN.
		assertEquals(app.getString(R.string.enter_old_password), pinText(change));

		// The wrong old PIN is refused in place. The right one moves to create, a five-digit new
		// PIN moves to re-enter, and a match saves it. storedPins then shows only 56780.
		typePin(change, "4321");
		assertEquals(app.getString(R.string.wrong_password), pinText(change));
		typePin(change, "1234");
		assertEquals(app.getString(R.string.create_password_4_8), pinText(change));
		typePin(change, "56780");
		assertEquals(app.getString(R.string.re_enter_password), pinText(change));
		typePin(change, "56780");
		assertEquals(app.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());
		assertEquals("56780", storedPins());
	}

	@Test
	public void changePinRefusesShortOrDifferentNewPin() {
		PasswordChangeActivity change = openChangePin("1234");
		typePin(change, "1234");
		// Three digits are refused and the screen stays on create. A mismatched re-entry (8765
		// after 5678) toasts incorrect and returns to create, and 2468 typed twice is then
		// accepted.
		typePin(change, "567");
		assertEquals(app.getString(R.string.create_password_4_8), pinText(change));
		typePin(change, "5678");
		assertEquals(app.getString(R.string.re_enter_password), pinText(change));
		typePin(change, "8765");
		assertEquals(app.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.create_password_4_8), pinText(change));
		typePin(change, "2468");
		typePin(change, "2468");
		assertTrue(change.isFinishing());
		assertEquals("2468", storedPins());
	}
}
