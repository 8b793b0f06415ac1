/*
 * Robolectric tests of the main app-list screen and the choose-apps screen. They cover the
 * permission prompts shown before the tabs, the startup prompts (one per run, with the rating
 * prompt on a counter), the toolbar items per tab, moving apps between the unlocked list and the
 * locked grid, and selecting and searching apps. Apps are installed into the shadow package
 * manager as launchable activities, and the tests check the saved lock list and the choose-apps
 * keys in the default preferences. The static application, preferences and helpers such as waitFor
 * are used by other test classes as well. setUp resets the lock manager singleton and makes
 * AsyncTasks run inline.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.priletia.OuterLockService;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import inno.messagelocker.R;
import kk.new_services.DetectorService;
import kk.new_ui.RecoveryEmailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Static so that the static helpers can reach them; both are set again before every test.
	 */
	public static Application app;
	public static SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// the singleton keeps the preferences of the first app it met
		ReflectionHelpers.setStaticField(AppLockManager.class, "instance", null);
		// AsyncTask background work runs at once on the calling thread, so a load ends inside the
		// click or lifecycle call that starts it; one test later swaps this executor so the work
		// is queued instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drawing over other apps and the storage and camera permissions are granted by default;
		// tests that check the prompts turn them off.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Installs a launchable app. */
	public static void install(String pkg, String label) {
		// The activity is named pkg + ".Main"; both the activity label and the application label
		// are set, so the screens show the given label whichever one they read.
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.applicationInfo.nonLocalizedLabel = label;
		// A MAIN/LAUNCHER filter makes the app appear in launcher-activity queries.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs every task due by then; idle(0)
	 * runs only what is already due.
	 */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs main-thread work until the condition holds (other threads may be involved). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times, each time running 10 ms of main-thread work and then sleeping 10
		// ms so other threads can progress; after about 10 seconds the final assertion fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Windows shown over other apps. */
	public static List<View> overlays() {
		// Copies the shadow window manager's views so the filter does not change its list, then
		// keeps only windows of type TYPE_PHONE.
		List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
		views.removeIf(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_PHONE);
		return views;
	}

	/**
	 * which is a DialogInterface button constant; the click's posted work is run before returning.
	 */
	static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle(0);
	}

	/**
	 * Sets the usage-stats app op for this app's uid and package, which the main screen checks
	 * before it shows its tabs.
	 */
	private void setUsageAccess(int mode) {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	private ActivityController<ApplicationListActivity> startMain() {
		// setup runs create, start, resume and visible; idle(0) then runs what those steps posted.
		ActivityController<ApplicationListActivity> controller = Robolectric.buildActivity(ApplicationListActivity.class).setup();
		idle(0);
		return controller;
	}

	/**
	 * Reads the title of every child that is laid out, in display order, so only items that are
	 * shown are counted.
	 */
	private static List<String> labels(RecyclerView view) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++) {
			labels.add(((TextView) view.getChildAt(i).findViewById(R.id.title_txt)).getText().toString());
		}
		return labels;
	}

	/** Rows of the choose-apps list: header titles and app labels. */
	private static List<String> rows(AddApplicationActivity activity) {
		ListView list = activity.findViewById(R.id.gridView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row counts as a header when its headerTitle view is visible; its header text is
			// read then, and the app title otherwise.
			boolean header = row.findViewById(R.id.headerTitle).getVisibility() == View.VISIBLE;
			rows.add(((TextView) row.findViewById(header ? R.id.header_title_txt : R.id.title_txt)).getText().toString());
		}
		return rows;
	}

	private static void tap(AddApplicationActivity activity, String label) {
		ListView list = activity.findViewById(R.id.gridView);
		// The child index is passed as the adapter position, which matches only while the list is
		// scrolled to the top; a missing label gives -1 and a null child.
		int position = rows(activity).indexOf(label);
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	@Test
	public void mainScreenAsksForPermissionsThenShowsTabsAndStartsDetector() {
		// With both drawing over other apps and usage access denied, the main screen first asks
		// for the overlay permission.
		ShadowSettings.setCanDrawOverlays(false);
		setUsageAccess(AppOpsManager.MODE_IGNORED);
		ActivityController<ApplicationListActivity> controller = startMain();
		ApplicationListActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(app.getString(R.string.lock_requires_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// the settings screen covers the main screen, which stays open for the result
		controller.pause().resume();
		assertFalse(activity.isFinishing());
		ShadowActivity.IntentForResult overlayRequest = shadow.getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlayRequest.intent.getAction());
		assertEquals(9977, overlayRequest.requestCode);

		// The grant is in place before the result arrives, so the screen goes on to the
		// usage-access prompt even though the result code is RESULT_CANCELED.
		ShadowSettings.setCanDrawOverlays(true);
		shadow.receiveResult(overlayRequest.intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.applock_is_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		controller.pause().resume();
		assertFalse(activity.isFinishing());
		ShadowActivity.IntentForResult usageRequest = shadow.getNextStartedActivityForResult();
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", usageRequest.intent.getAction());
		assertEquals(9978, usageRequest.requestCode);
		// An OuterLockService is started along with the usage settings; when run, it adds one
		// overlay window, which is gone after 5 seconds of looper time.
		Intent help = shadow.getNextStartedService();
		assertEquals(OuterLockService.class.getName(), help.getComponent().getClassName());
		Robolectric.buildService(OuterLockService.class, help).create().startCommand(0, 1);
		assertEquals(1, overlays().size());
		idle(5000);
		assertTrue(overlays().isEmpty());

		// With usage access allowed, the next result shows the three tabs and starts
		// DetectorService; 600 ms later, with no recovery address saved, the recovery email screen
		// is started.
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		shadow.receiveResult(usageRequest.intent, android.app.Activity.RESULT_CANCELED, null);
		idle(0);
		TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals(DetectorService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		idle(600);
		assertEquals(RecoveryEmailActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyOnePromptRunsAndTheRatingPromptComesEveryFifthRun() {
		// With a recovery address and one new intruder saved, the run opens the intruder alert
		// page with from set to home after 600 ms, and nothing else is started or shown.
		prefs.edit().putString("recovery_mail", "me@example.com").putInt("new_intruder_count", 1).commit();
		ApplicationListActivity activity = startMain().get();
		idle(600);
		Intent alert = shadowOf(activity).getNextStartedActivity();
		assertEquals(IndividualSettingActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("home", alert.getStringExtra("from"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The rating counter value is still 1 or not yet written.
		assertEquals(1, prefs.getInt("value", 1));

		// Starting from a counter of 4, the first run shows no dialog and the second shows the
		// rating prompt.
		prefs.edit().putInt("new_intruder_count", 0).putInt("value", 4).commit();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity = startMain().get();
		assertEquals(app.getString(R.string.rating_string), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Declining resets the counter to 1, and the rating prompt takes the run's turn, so no
		// other screen starts after 600 ms.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, prefs.getInt("value", 0));
		idle(600);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With the counter set straight to 5, the prompt shows on this run; accepting opens the
		// store page and saves status as true.
		prefs.edit().putInt("value", 5).commit();
		activity = startMain().get();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=inno.messagelocker", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("status", false));
	}

	@Test
	public void notesMenuItemsShowOnlyOnNotesTabAndSettingsOpen() {
		prefs.edit().putString("recovery_mail", "me@example.com").commit();
		ApplicationListActivity activity = startMain().get();
		idle(600);
		Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
		// The notes sort and restore items are shown only while tab 1 is selected.
		assertFalse(toolbar.getMenu().findItem(R.id.action_sort_notes).isVisible());
		((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
		idle(0);
		assertTrue(toolbar.getMenu().findItem(R.id.action_sort_notes).isVisible());
		assertTrue(toolbar.getMenu().findItem(R.id.action_restore_notes).isVisible());
		((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
		idle(0);
		assertFalse(toolbar.getMenu().findItem(R.id.action_restore_notes).isVisible());
		// Both the settings item and the home button open the settings list.
		for (int id : new int[]{R.id.action_settings, android.R.id.home}) {
			assertTrue(shadowOf(activity).clickMenuItem(id));
			assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void lockedAppListMovesAppsBetweenListAndGrid() {
		// Three launchable apps are installed. The first run saves a default lock list of the
		// package installer and the system settings, so only one app is in the unlocked list and
		// the grid holds the one installed locked app.
		install("com.whatsapp", "WhatsApp");
		install("com.android.settings", "Settings");
		install("com.example.game", "Game");
		prefs.edit().putString("recovery_mail", "me@example.com").commit();
		ActivityController<ApplicationListActivity> controller = startMain();
		ApplicationListActivity activity = controller.get();
		assertEquals("com.android.packageinstaller;com.android.settings;", prefs.getString("application_list", ""));
		RecyclerView list = activity.findViewById(R.id.recycler_listview);
		RecyclerView grid = activity.findViewById(R.id.recycler_gridview);
		assertEquals(Arrays.asList("WhatsApp"), labels(list));
		assertEquals(1, grid.getChildCount());

		// Tapping a list item locks it: after 1 s of looper time it has left the list, joined the
		// grid, and been appended to the saved list.
		list.getChildAt(0).performClick();
		idle(1000);
		assertEquals(0, list.getChildCount());
		assertEquals(2, grid.getChildCount());
		assertEquals("com.android.settings;com.whatsapp;", prefs.getString("application_list", ""));
		// Tapping grid child 1 unlocks that app again and removes it from the saved list.
		grid.getChildAt(1).performClick();
		idle(1000);
		assertEquals(Arrays.asList("WhatsApp"), labels(list));
		assertEquals("com.android.settings;", prefs.getString("application_list", ""));

		activity.findViewById(R.id.add_apps_button).performClick();
		ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AddApplicationActivity.class.getName(), add.intent.getComponent().getClassName());
		// The main screen is stopped while the choose-apps screen is open, as it would be when
		// covered.
		controller.pause().stop();
		ActivityController<AddApplicationActivity> adding = Robolectric.buildActivity(AddApplicationActivity.class, add.intent).setup();
		idle(0);
		// Selecting Game and pressing done finishes the choose-apps screen, whose result code is
		// passed to the main screen with no data.
		tap(adding.get(), "Game");
		assertTrue(shadowOf(adding.get()).clickMenuItem(R.id.action_done));
		adding.pause().stop().destroy();
		shadowOf(activity).receiveResult(add.intent, shadowOf(adding.get()).getResultCode(), null);
		assertFalse(activity.isFinishing());
		// the reload runs on a thread of its own, as in the app, while frames lay out both lists,
		// which show what they showed until it is done
		List<Runnable> reload = new ArrayList<>();
		// From here AsyncTask work is only collected, so the reload that the restart starts does
		// not run until the thread below runs it.
		ShadowPausedAsyncTask.overrideExecutor(reload::add);
		controller.restart().resume();
		// The grid keeps a single item decoration after the restart, so resuming must not add
		// another one.
		assertEquals(1, grid.getItemDecorationCount());
		idle(16);
		// Before the reload has run, a frame still shows the old list.
		assertEquals(Arrays.asList("WhatsApp"), labels(list));
		// The collected reload runs on a thread of its own while the main looper lays out both
		// lists every 16 ms, one frame each, until the thread ends.
		Thread load = new Thread(() -> reload.forEach(Runnable::run));
		load.start();
		while (load.isAlive()) {
			list.requestLayout();
			grid.requestLayout();
			idle(16);
		}
		idle(16);
		// When the reload is done, the loading text is hidden and the newly chosen app has joined
		// the list, sorted by label.
		assertEquals(View.GONE, activity.findViewById(R.id.loading_txt).getVisibility());
		assertEquals(Arrays.asList("Game", "WhatsApp"), labels(list));

		// a grid app unlocked before a list app's lock has reached the grid
		list.getChildAt(0).performClick();
		// Both taps come before the 1 s idle, so the unlock is handled while the lock is still in
		// progress. Afterwards Settings is back in the list, and only the newly locked app is
		// saved.
		grid.getChildAt(0).performClick();
		idle(1000);
		assertEquals(Arrays.asList("Settings", "WhatsApp"), labels(list));
		assertEquals(1, grid.getChildCount());
		assertEquals("com.example.game;", prefs.getString("application_list", ""));
	}

	@Test
	public void choosingAppsKeepsPackagesWhoseNamesContainEachOther() {
		// One package name is a prefix of the other, so each must be matched as a whole entry in
		// the separated lists.
		install("com.example.notes", "Notes");
		install("com.example.notes.pro", "Notes Pro");
		prefs.edit().putString("recovery_mail", "me@example.com").putString("SelectedMsgApps", ";com.example.notes;com.example.notes.pro")
				.putString("application_list", "com.example.notes;com.example.notes.pro;").commit();
		AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
		idle(0);
		// Unselecting Notes removes only its own entry from both keys and leaves the pro entry
		// intact.
		tap(activity, "Notes");
		assertEquals(";com.example.notes.pro", prefs.getString("SelectedMsgApps", ""));
		assertEquals("com.example.notes.pro;", prefs.getString("application_list", ""));
		// Selecting it again appends it after a semicolon.
		tap(activity, "Notes");
		assertEquals(";com.example.notes.pro;com.example.notes", prefs.getString("SelectedMsgApps", ""));
		// Unselecting Notes Pro records its package in RemovedMsgApps with a trailing semicolon.
		tap(activity, "Notes Pro");
		assertEquals("com.example.notes.pro;", prefs.getString("RemovedMsgApps", ""));
		// the main screen lists the app that is left
		assertEquals(Arrays.asList("Notes"), labels(startMain().get().findViewById(R.id.recycler_listview)));
	}

	@Test
	public void chooseAppsListsSelectedFirstTogglesAndSearches() {
		install("com.whatsapp", "WhatsApp");
		install("com.example.game", "Game");
		install("com.example.notes", "Notes");
		// Selected apps come first under their header, then the other apps under All apps, each
		// group sorted by label.
		prefs.edit().putString("SelectedMsgApps", ";com.example.game;com.example.notes")
				.putString("application_list", "com.example.notes;").commit();
		AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
		idle(0);
		assertEquals(Arrays.asList("Selected apps", "Game", "Notes", "All apps", "WhatsApp"), rows(activity));

		// Selecting appends to SelectedMsgApps. Unselecting removes the package from it, records
		// it in RemovedMsgApps and drops it from the lock list. That leaves the list empty, so
		// getApplicationList gives one empty string.
		tap(activity, "WhatsApp");
		assertEquals(";com.example.game;com.example.notes;com.whatsapp", prefs.getString("SelectedMsgApps", ""));
		tap(activity, "Notes");
		assertEquals(";com.example.game;com.whatsapp", prefs.getString("SelectedMsgApps", ""));
		assertEquals("com.example.notes;", prefs.getString("RemovedMsgApps", ""));
		assertEquals(Arrays.asList(""), Arrays.asList(AppLockManager.getInstance(activity).getApplicationList()));

		// The search view is the action view of the toolbar menu item with id 0.
		SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(0).getActionView();
		// After queries 300 ms apart, all 5 rows are still there 300 ms after the last change, and
		// only Game remains 200 ms later, so filtering waits more than 300 ms after the query
		// changes.
		search.setQuery("A", false);
		idle(300);
		search.setQuery("am", false);
		idle(300);
		assertEquals(5, rows(activity).size());
		idle(200);
		assertEquals(Arrays.asList("Game"), rows(activity));
		// Clearing the query restores the headers at once with the changed selection: WhatsApp
		// under Selected apps and Notes under All apps.
		search.setQuery("", false);
		idle(0);
		assertEquals(Arrays.asList("Selected apps", "Game", "WhatsApp", "All apps", "Notes"), rows(activity));
	}
}
