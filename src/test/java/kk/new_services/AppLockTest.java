/*
 * Checks the lock overlay a locked app gets, on top of MainScreenTest's setup and helpers, which
 * this class reuses through static imports. Setup installs two packages, lists only one of them in
 * application_list and stores the pattern. One test lets the service find the listed package
 * through usage events and draws on the overlay it adds. The other calls ForegroundTracker
 * directly to check that nothing is shown for the unlisted package and that the relock timeout
 * keeps a passed app open.
 */
package kk.new_services;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.priletia.PatternView;
import app.settings.IndividualSettingActivity;
import app.utils.PatternStorage;
import app.utils.ThemeHelper;
import inno.messagelocker.R;
import kk.applocker.PatternAndChangeTest;
import kk.applocker.MainScreenTest;

import static kk.applocker.MainScreenTest.app;
import static kk.applocker.MainScreenTest.idle;
import static kk.applocker.MainScreenTest.install;
import static kk.applocker.MainScreenTest.overlays;
import static kk.applocker.MainScreenTest.prefs;
import static kk.applocker.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	@Before
	public void setUp() {
		// A fresh MainScreenTest instance runs its setup, which the static app, prefs and helpers
		// used here depend on.
		new MainScreenTest().setUp();
		install("com.whatsapp", "WhatsApp");
		install("com.example.notes", "Notes");
		prefs.edit().putString("application_list", "com.whatsapp;").commit();
		// This stroke is the one that unlocks below; any other drawn stroke is wrong.
		PatternStorage.savePattern("0-1-2-5-8", app);
	}

	/** Draws the cells on the pattern view as one stroke. */
	private static void draw(View overlay, int... cells) {
		PatternAndChangeTest.drawOn(overlay, cells);
		idle(0);
	}

	private static Object displayMode(View overlay) {
		// Reads the pattern view's private displayMode field by reflection.
		return ReflectionHelpers.getField(overlay.findViewById(R.id.patternView), "displayMode");
	}

	@Test
	public void lockedAppInForegroundGetsPatternOverlayUntilTheStoredPatternIsDrawn() throws Exception {
		// The test checks later that the overlay shows this very bitmap, by identity.
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.whatsapp", new BitmapDrawable(app.getResources(), icon));
		prefs.edit().putInt("current_theme", 3).commit();
		ThemeHelper.setLockScreenTheme(prefs, ThemeHelper.LockScreenThemeType.PRE_DEFINED, R.drawable.img_2, null);
		long now = System.currentTimeMillis();
		ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName("com.whatsapp").setFirstTimeStamp(now - 10000).setLastTimeStamp(now)
				.setLastTimeUsed(now - 1000).build());
		// A foreground event one second old marks the listed package as the app in front.
		usage.addEvent("com.whatsapp", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

		ServiceController<DetectorService> service = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
		try {
			// The overlay is added some time after the service starts, hence waitFor rather than a
			// single idle.
			waitFor(() -> overlays().size() == 1);
			View overlay = overlays().get(0);
			ImageView logo = overlay.findViewById(R.id.imgLogo);
			waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() == icon);
			assertEquals(R.drawable.gradient_3, shadowOf(overlay.findViewById(R.id.top_layout).getBackground()).getCreatedFromResId());
			assertEquals(View.VISIBLE, overlay.findViewById(R.id.background_img).getVisibility());

			draw(overlay, 0, 1, 2);
			// A first wrong stroke shows Wrong and leaves the intruder count at zero.
			assertEquals(PatternView.DisplayMode.Wrong, displayMode(overlay));
			assertEquals(0, prefs.getInt("new_intruder_count", 0));
			// After 600 ms the view is back to Correct, and only the second wrong stroke raises
			// the count to 1.
			idle(600);
			assertEquals(PatternView.DisplayMode.Correct, displayMode(overlay));
			draw(overlay, 3, 4, 5);
			assertEquals(1, prefs.getInt("new_intruder_count", 0));

			draw(overlay, 0, 1, 2, 5, 8);
			// The stored stroke removes the overlay, broadcasts the package name and starts
			// IndividualSettingActivity.
			assertTrue(overlays().isEmpty());
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			assertEquals("com.whatsapp", broadcasts.get(broadcasts.size() - 1).getStringExtra("EXTRA_PACKAGE_NAME"));
			Intent alert = shadowOf(app).getNextStartedActivity();
			assertEquals(IndividualSettingActivity.class.getName(), alert.getComponent().getClassName());
			// Real time passes before idling, and the overlay does not return for the app just
			// passed.
			Thread.sleep(300);
			idle(0);
			assertTrue(overlays().isEmpty());
		} finally {
			// Destroyed in finally, so the service stops even when an assertion fails.
			service.destroy();
		}
	}

	@Test
	public void passedAppStaysOpenForTheRelockTimeoutAndUnlistedAppsGetNoOverlay() {
		// Sixty seconds, in milliseconds, during which a passed app is not locked again.
		prefs.edit().putString("relock_timeout", "60000").commit();
		ForegroundTracker tracker = new ForegroundTracker(app);
		tracker.onForegroundPackage("com.example.notes");
		idle(0);
		assertTrue(overlays().isEmpty());
		tracker.onForegroundPackage("com.whatsapp");
		idle(0);
		assertEquals(1, overlays().size());
		draw(overlays().get(0), 0, 1, 2, 5, 8);
		assertTrue(overlays().isEmpty());

		tracker.onForegroundPackage("com.example.notes");
		tracker.onForegroundPackage("com.whatsapp");
		idle(0);
		// Returning within the timeout shows no overlay; once idle(60000) has passed, the next
		// return locks again.
		assertTrue(overlays().isEmpty());
		idle(60000);
		tracker.onForegroundPackage("com.example.notes");
		tracker.onForegroundPackage("com.whatsapp");
		idle(0);
		assertEquals(1, overlays().size());
		// release() also removes an overlay that is still showing.
		tracker.release();
		assertTrue(overlays().isEmpty());
	}
}
