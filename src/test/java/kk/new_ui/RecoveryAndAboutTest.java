/*
 * Tests the recovery mail screen, the forgot-PIN mail and the About screen's list of more apps,
 * against two local HTTP servers started once for the class. Their ports reach the app through
 * system properties, and two tests point a property at a closed port for a while to show what
 * happens when a server cannot be reached. Robolectric opens no started activity, so follow()
 * builds the expected one from the recorded intents. waitFor() polls, because network work runs on
 * a real thread while main-looper callbacks still need idling.
 */
package kk.new_ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import inno.messagelocker.R;
import kk.applocker.ApplicationListActivity;
import kk.applocker.LocalLockPINActivity;
import kk.helper.DbManager;
import server.MailServer;
import server.SuggestionServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoveryAndAboutTest {

	/**
	 * Shared by all tests in the class, from the class-level start to the class-level stop.
	 */
	private static MailServer mailServer;
	private static SuggestionServer suggestionServer;
	private static File outbox;

	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startServers() throws Exception {
		// The mail server writes what it receives to this file, which the forgot-PIN test reads
		// back.
		outbox = File.createTempFile("outbox", ".txt");
		// Port 0 lets the server take a free port, which port() reports for the property below.
		mailServer = MailServer.start(0, outbox);
		suggestionServer = SuggestionServer.start(0, new File("stubs/server/suggestions.json"));
		System.setProperty("messagelocker.mail_url", "http://127.0.0.1:" + mailServer.port() + "/");
		System.setProperty("messagelocker.suggestion_url", "http://127.0.0.1:" + suggestionServer.port() + "/");
	}

	@AfterClass
	public static void stopServers() {
		// Stops both servers and clears the properties, so later classes do not see them.
		mailServer.stop();
		suggestionServer.stop();
		System.clearProperty("messagelocker.mail_url");
		System.clearProperty("messagelocker.suggestion_url");
		outbox.delete();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	// ---- helpers ----

	private static void idle() {
		// Runs only work that is already due, unlike a timed idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs main-looper work until the condition holds (AsyncTask work runs on a real thread)
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds of 50 ms, about fifteen seconds, idling the main looper each round
		// before the final check.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	// builds the given activity from the intent the other one started for it (other intents, e.g. permission requests, are passed over)
	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Skips intents with no component, such as a permission request, and those for other
		// classes, consuming each of them.
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(expected.getName()))) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		assertNotNull(expected.getName() + " not started", intent);
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return activity;
	}

	private static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static String dialogMessage(Dialog dialog) {
		// Reads the platform dialog's message view by its standard id.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private LocalLockPINActivity pinScreen() {
		LocalLockPINActivity pin = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
		idle();
		return pin;
	}

	// ---- tests ----

	@Test
	public void recoveryMailFirstRunAndFromSettings() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
		// Of the two accounts, only the one of type com.google is offered below.
		shadowOf(AccountManager.get(app)).addAccount(new Account("Phone user", "com.other"));
		ShadowSettings.setCanDrawOverlays(true);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		// the main screen asks for a recovery mail on first run
		ApplicationListActivity main = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
		// Lets up to 600 ms of posted work run, which brings up the recovery mail screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		RecoveryEmailActivity mail = follow(main, RecoveryEmailActivity.class);

		// the accounts permission is asked for; once granted the device's mail accounts are offered
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(mail).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// Calls the result callback directly with the grant, after which the account list fills.
		mail.onRequestPermissionsResult(2909, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
		ListView accounts = mail.findViewById(R.id.mailids_listview);
		assertEquals(1, accounts.getAdapter().getCount());
		assertEquals("owner@example.com", accounts.getAdapter().getItem(0));

		// back is blocked until a mail is saved
		mail.onBackPressed();
		// Back does nothing until a mail has been saved.
		assertFalse(mail.isFinishing());

		EditText field = mail.findViewById(R.id.email_edittext);
		shadowOf(mail).clickMenuItem(R.id.action_done);
		// An empty field and a malformed one are each rejected with their own toast, and the
		// screen stays open.
		assertEquals(app.getString(R.string.email_is_empty), ShadowToast.getTextOfLatestToast());
		field.setText("not-a-mail");
		shadowOf(mail).clickMenuItem(R.id.action_done);
		assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(mail.isFinishing());

		// The row view comes from the adapter, and the click copies the account into the field.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		assertEquals("owner@example.com", field.getText().toString());
		shadowOf(mail).clickMenuItem(R.id.action_done);
		assertTrue(mail.isFinishing());
		// Done with a valid mail finishes the screen and stores it under recovery_mail.
		assertEquals("owner@example.com", prefs.getString("recovery_mail", null));

		// from the general settings the field shows the saved mail and back leaves
		Intent general = new Intent(app, IndividualSettingActivity.class).putExtra("title", "General")
				.putExtra("type", SettingActivity.SettingType.GENERAL);
		IndividualSettingActivity settings = Robolectric.buildActivity(IndividualSettingActivity.class, general).setup().get();
		idle();
		settings.findViewById(R.id.manage_email_click).performClick();
		RecoveryEmailActivity again = follow(settings, RecoveryEmailActivity.class);
		assertEquals("owner@example.com", ((EditText) again.findViewById(R.id.email_edittext)).getText().toString());
		// Opened from settings with a mail already saved, back leaves at once.
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void forgotPinMailsThePinToTheRecoveryMail() throws Exception {
		ContentValues login = new ContentValues();
		// The PIN stored in logininfo is the value the sent mail must contain.
		login.put("password", "4821");
		login.put("datetxt", "now");
		new DbManager(app).insertRow(login, "logininfo");
		prefs.edit().putString("recovery_mail", "owner@example.com").commit();

		LocalLockPINActivity pin = pinScreen();
		shadowOf(pin).clickMenuItem(R.id.action_forget_bin);
		PasswordRecoverySendActivity send = follow(pin, PasswordRecoverySendActivity.class);
		View ok = send.findViewById(R.id.ok_button);
		assertEquals(app.getString(R.string.forgot_password_string), ((TextView) send.findViewById(R.id.text_msg)).getText().toString());

		// offline: says so and sends nothing
		setOnline(false);
		ok.performClick();
		idle();
		// Offline, the tap shows a dialog saying so and sends nothing.
		assertEquals(app.getString(R.string.no_internet_connection), dialogMessage(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		setOnline(true);
		ok.performClick();
		// Waits until no progress dialog is showing, which marks the end of the send.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		String mail = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
		assertTrue(mail, mail.startsWith("To: owner@example.com\n"));
		// The mail is addressed to the recovery mail and contains the stored PIN.
		assertTrue(mail, mail.contains("is: 4821\n"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.password_sent_to_your_mailid), shadowOf(done).getMessage().toString());
		// A successful send stores a timestamp in last_mail_sent.
		assertTrue(prefs.getString("last_mail_sent", "").length() > 0);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(send.isFinishing());

		// within ten minutes it says the PIN was sent already
		shadowOf(pin).clickMenuItem(R.id.action_forget_bin);
		PasswordRecoverySendActivity again = follow(pin, PasswordRecoverySendActivity.class);
		// A second request within ten minutes shows a message and hides the OK button.
		assertEquals(app.getString(R.string.your_pin_has_been_sent_already), ((TextView) again.findViewById(R.id.text_msg)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.ok_button).getVisibility());
	}

	@Test
	public void forgotPinRules() throws Exception {
		// without a recovery mail the menu says none is registered and opens nothing
		LocalLockPINActivity pin = pinScreen();
		shadowOf(pin).clickMenuItem(R.id.action_forget_bin);
		assertEquals(app.getString(R.string.sorry_you_are_not_register_mailid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without a recovery mail, an alert explains and no activity is started.
		assertNull(started(pin));

		// a mail sent over ten minutes ago allows another; a server that can't be reached stores nothing
		prefs.edit().putString("recovery_mail", "owner@example.com")
				.putString("last_mail_sent", "" + (System.currentTimeMillis() - 11 * 60 * 1000)).commit();
		shadowOf(pin).clickMenuItem(R.id.action_forget_bin);
		PasswordRecoverySendActivity send = follow(pin, PasswordRecoverySendActivity.class);
		View ok = send.findViewById(R.id.ok_button);
		assertEquals(View.VISIBLE, ok.getVisibility());
		String lastSent = prefs.getString("last_mail_sent", "");
		// Starting and then stopping a server yields a port with nothing listening on it.
		MailServer down = MailServer.start(0, outbox);
		down.stop();
		System.setProperty("messagelocker.mail_url", "http://127.0.0.1:" + down.port() + "/");
		try {
			ok.performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			// The property is restored in finally, so later tests reach the real server.
			System.setProperty("messagelocker.mail_url", "http://127.0.0.1:" + mailServer.port() + "/");
		}
		assertEquals(app.getString(R.string.sending_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed send shows a toast, closes the progress dialog, keeps the old timestamp and
		// leaves the screen open.
		assertEquals(lastSent, prefs.getString("last_mail_sent", ""));
		assertFalse(send.isFinishing());
	}

	// the "more apps" titles the About list shows
	private static List<String> titles(InfoActivity info) throws InterruptedException {
		ListView list = info.findViewById(R.id.other_notify_listview);
		// The adapter is set only after the asynchronous load, so the test waits for it.
		waitFor(() -> list.getAdapter() != null);
		List<String> titles = new ArrayList<String>();
		// Position 0 is the header row with the share buttons, so titles start at 1.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title1)).getText().toString());
		return titles;
	}

	@Test
	public void aboutSharesLinksAndListsMoreApps() throws Exception {
		LocalLockPINActivity pin = pinScreen();
		shadowOf(pin).clickMenuItem(R.id.action_about);
		InfoActivity info = follow(pin, InfoActivity.class);
		assertEquals(Arrays.asList("Photo Vault", "Secret Notes", "Rate Message Locker"), titles(info));

		ListView list = info.findViewById(R.id.other_notify_listview);
		View header = list.getAdapter().getView(0, null, list);
		// Share opens a chooser around an ACTION_SEND intent, whose text starts with the app's
		// share message.
		header.findViewById(R.id.share_but).performClick();
		Intent share = started(info);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_app_msg)));
		header.findViewById(R.id.facebook_but).performClick();
		assertEquals("www.facebook.com", started(info).getData().getHost());
		header.findViewById(R.id.twitter_but).performClick();
		assertEquals("twitter.com", started(info).getData().getHost());

		// Position 1 opens the first app's store page, and position 3 is the rate item for this
		// app.
		list.performItemClick(null, 1, 0);
		assertEquals("https://play.google.com/store/apps/details?id=example.photovault", started(info).getDataString());
		list.performItemClick(null, 3, 0);
		assertEquals("market://details?id=inno.messagelocker", started(info).getDataString());
		assertFalse(info.isFinishing());

		// offline the list saved from the last visit shows
		setOnline(false);
		shadowOf(pin).clickMenuItem(R.id.action_about);
		assertEquals(Arrays.asList("Photo Vault", "Secret Notes", "Rate Message Locker"), titles(follow(pin, InfoActivity.class)));
	}

	private static InfoActivity about() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		idle();
		return info;
	}

	@Test
	public void moreAppsCacheRules() throws Exception {
		// offline with nothing cached: no list and no "more apps" heading
		setOnline(false);
		InfoActivity info = about();
		// Offline with nothing saved, the list is empty and the heading is hidden.
		assertEquals(Arrays.asList(), titles(info));
		assertEquals(View.GONE, info.findViewById(R.id.more_apps_text1).getVisibility());

		// a server that can't be reached shows nothing but keeps the cached list
		setOnline(true);
		// An online visit loads three items and saves them.
		assertEquals(3, titles(about()).size());
		SuggestionServer down = SuggestionServer.start(0, new File("stubs/server/suggestions.json"));
		down.stop();
		System.setProperty("messagelocker.suggestion_url", "http://127.0.0.1:" + down.port() + "/");
		try {
			// An unreachable server shows an empty list, but the saved list is kept.
			assertEquals(Arrays.asList(), titles(about()));
		} finally {
			System.setProperty("messagelocker.suggestion_url", "http://127.0.0.1:" + suggestionServer.port() + "/");
		}
		setOnline(false);
		// Going offline again brings back the three saved items.
		assertEquals(3, titles(about()).size());
	}
}
