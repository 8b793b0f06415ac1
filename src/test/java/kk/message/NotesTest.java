/*
 * Drives the notes feature through its screens the way a user would: each test starts on the main
 * screen's notes page, taps through to the editor or the message view, and then checks three
 * stores that must agree. These are the rows the list shows, the row count of notes_table, and the
 * decoded note files in AppHelper.appDataDir. Robolectric records a started activity but does not
 * open it, so go() builds the target from the recorded intent and back() finishes it and resumes
 * the caller, which reloads its list. idle() advances the paused main looper after each step.
 * AsyncTask work runs inline, except in the test that holds loads back to tap during a reload.
 */
package kk.message;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import inno.messagelocker.R;
import kk.applocker.ApplicationListActivity;
import kk.helper.AppHelper;
import kk.helper.DbManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notes screens, driven from the main screen (ApplicationListActivity, notes tab). */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	/**
	 * Matches a 12-hour clock time such as "03:15 PM", which is the subtitle of a note saved
	 * today.
	 */
	private static final String TIME = "\\d\\d:\\d\\d [AP]M";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ApplicationListActivity> main;

	@Before
	public void setUp() {
		// Grants camera and storage, overlay drawing and usage-stats access up front, so every
		// test starts with these in place.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// A preset recovery mail keeps the first-run request for one, checked in
		// RecoveryAndAboutTest, from coming up here.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recovery_mail", "a@b.c").commit();
		// AsyncTask work then runs on the calling thread at execute time, so a list load has
		// finished before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		delete(new File(AppHelper.appDataDir)); // appDataDir is fixed once per sandbox, so clear what a former test left
		// Page 1 of the pager is the notes page; the idle() after it lets the fragment show its
		// list.
		main = Robolectric.buildActivity(ApplicationListActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
		idle();
	}

	/**
	 * Deletes depth-first. listFiles() returns null for a plain file or a missing path, which ends
	 * the recursion; failed deletes are ignored.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File c : in) delete(c);
		f.delete();
	}

	private static void idle() {
		// Advances the clock by a full second instead of only running what is due, so work posted
		// with a short delay also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Follows the activity that from started, pausing and stopping from as the system would. */
	private static <T extends Activity> ActivityController<T> go(ActivityController<?> from, Class<T> cls) {
		// getNextStartedActivity() removes the intent it returns, so each start is followed once;
		// if nothing was started it returns null and the next line throws.
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The caller is only paused and stopped, as it stays below the new screen; the assertion
		// checks that it did not finish itself.
		from.pause().stop();
		assertFalse(from.get().isFinishing());
		ActivityController<T> to = Robolectric.buildActivity(cls, next).setup();
		idle();
		return to;
	}

	/**
	 * Requires that from has already finished itself, for example after Done or a confirmed leave.
	 * It then destroys from and restarts and resumes to, whose resume may reload its data.
	 */
	private static void back(ActivityController<?> from, ActivityController<?> to) {
		assertTrue(from.get().isFinishing());
		from.pause().stop().destroy();
		to.restart().resume();
		idle();
	}

	/** In the editor that from opened: types the message (and the title if given), taps Done, returns the toast. */
	private static String edit(ActivityController<?> from, String title, String message) {
		// The title is left as the editor filled it when title is null, which is how the note view
		// adds or edits a message.
		ActivityController<MessageEditActivity> ed = go(from, MessageEditActivity.class);
		if (title != null) ((EditText) ed.get().findViewById(R.id.notes_title)).setText(title);
		((EditText) ed.get().findViewById(R.id.notes_description)).setText(message);
		shadowOf(ed.get()).clickMenuItem(R.id.action_done);
		idle();
		// back() asserts that the editor finished, so edit() only suits saves that close it; the
		// toast is read after that.
		back(ed, from);
		return ShadowToast.getTextOfLatestToast();
	}

	private String addNote(String title, String message) {
		// The add button starts the editor, which edit() then follows.
		main.get().findViewById(R.id.add_notes_button).performClick();
		return edit(main, title, message);
	}

	private View notesTab() {
		// Returns null if the notes fragment is not attached, and notesList() then throws.
		for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof NotesListFragment) return f.getView();
		return null;
	}

	private ListView notesList() {
		return notesTab().findViewById(R.id.listview1);
	}

	/**
	 * Reads only the rows laid out as child views, which here are all the rows because lists are
	 * short.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/** Decoded text of every note file in appDataDir. */
	private static String noteFiles() {
		StringBuilder s = new StringBuilder();
		// The isFile filter skips subfolders; a missing folder gives null and so an empty string.
		File[] files = new File(AppHelper.appDataDir).listFiles(File::isFile);
		for (File f : files == null ? new File[0] : files)
			s.append(NoteBackup.decodeBase64(NoteBackup.readFile(f.getPath())));
		return s.toString();
	}

	private int rows() {
		// Counts notes_table rows straight from the database, apart from any screen;
		// try-with-resources closes the cursor.
		try (android.database.Cursor c = new DbManager(app).dbHelper.getReadableDatabase().rawQuery("select * from notes_table", null)) {
			return c.getCount();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	/** Taps the item with this title in the popup menu shown last. */
	private static void popup(String title) {
		// The last window view is the one added most recently, here the popup menu. Every item
		// whose text equals title is clicked, so duplicate titles would each be tapped.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		ListView menu = find(windows.get(windows.size() - 1), ListView.class);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(title)) menu.performItemClick(null, i, 0);
		idle();
	}

	private static void positive(DialogInterface dialog) {
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addNote() {
		main.get().findViewById(R.id.add_notes_button).performClick();
		ActivityController<MessageEditActivity> ed = go(main, MessageEditActivity.class);
		shadowOf(ed.get()).clickMenuItem(R.id.action_done);
		// The title is checked before the message, and the editor stays open after each rejected
		// Done.
		assertEquals("Title is empty", ShadowToast.getTextOfLatestToast());
		((EditText) ed.get().findViewById(R.id.notes_title)).setText("Shop");
		shadowOf(ed.get()).clickMenuItem(R.id.action_done);
		assertEquals("Message is empty", ShadowToast.getTextOfLatestToast());
		assertFalse(ed.get().isFinishing());
		((EditText) ed.get().findViewById(R.id.notes_description)).setText("milk");
		shadowOf(ed.get()).clickMenuItem(R.id.action_done);
		idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		back(ed, main);

		ListView list = notesList();
		assertEquals(Arrays.asList("Shop"), texts(list, R.id.title_txt));
		assertTrue(texts(list, R.id.sub_title_txt).get(0).matches(TIME));
		// Each row gets an icon drawable, not only a title and a time.
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon_img)).getDrawable());
		assertEquals(1, rows());
		assertTrue(noteFiles().contains("\"desc\":\"milk\""));

		// A second note with an existing title joins that note: the toast is "Updated", the list
		// and table still hold one entry, and the file keeps "milk" before "eggs".
		assertEquals("Updated", addNote("Shop", "eggs"));
		assertEquals(Arrays.asList("Shop"), texts(notesList(), R.id.title_txt));
		assertEquals(1, rows());
		assertTrue(noteFiles().matches(".*milk.*eggs.*"));
	}

	private void done(ActivityController<MessageEditActivity> ed, String toast) {
		// Shared by the retry test. Only a "Not saved" outcome leaves the editor open, so the same
		// editor can press Done again after the cause is removed.
		shadowOf(ed.get()).clickMenuItem(R.id.action_done);
		idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(toast.equals("Not saved"), !ed.get().isFinishing());
	}

	@Test
	public void noteFileNotWrittenIsNotSaved() {
		File dir = new File(AppHelper.appDataDir);
		// After the notes folder is deleted and its parent is made, a plain file takes the
		// folder's path, so the note file cannot be written there.
		delete(dir);
		dir.getParentFile().mkdirs();
		NoteBackup.writeFile(dir.getPath(), ""); // a file where the notes folder belongs
		main.get().findViewById(R.id.add_notes_button).performClick();
		ActivityController<MessageEditActivity> ed = go(main, MessageEditActivity.class);
		((EditText) ed.get().findViewById(R.id.notes_title)).setText("Shop");
		((EditText) ed.get().findViewById(R.id.notes_description)).setText("milk");
		done(ed, "Not saved");
		// A failed write also leaves no database row, so the list and the files cannot disagree.
		assertEquals(0, rows());
		// With the blocking file gone, Done in the same editor saves.
		dir.delete();
		done(ed, "Saved");
		back(ed, main);

		// The note's file turned into a folder: adding to the note under its title saves nothing, a retry saves.
		File note = dir.listFiles(File::isFile)[0];
		// The file's text is kept so the note can be put back after its path is blocked by a
		// folder of the same name.
		String text = NoteBackup.readFile(note.getPath());
		note.delete();
		note.mkdir();
		main.get().findViewById(R.id.add_notes_button).performClick();
		ed = go(main, MessageEditActivity.class);
		((EditText) ed.get().findViewById(R.id.notes_title)).setText("Shop");
		((EditText) ed.get().findViewById(R.id.notes_description)).setText("eggs");
		done(ed, "Not saved");
		note.delete();
		// With the file restored, the pending message joins the note, and both messages remain in
		// order.
		NoteBackup.writeFile(note.getPath(), text);
		done(ed, "Updated");
		assertTrue(noteFiles().matches(".*milk.*eggs.*"));
	}

	private ActivityController<MessageViewActivity> openFirstNote() {
		ListView list = notesList();
		// Tapping row 0 starts the message view, and go() checks that it was that class.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return go(main, MessageViewActivity.class);
	}

	@Test
	public void openNoteAndAddMessage() {
		addNote("Shop", "milk");
		ActivityController<MessageViewActivity> view = openFirstNote();
		ListView messages = view.get().findViewById(R.id.listview1);
		assertEquals("Shop", ((TextView) view.get().findViewById(R.id.topbar_title)).getText().toString());
		assertEquals(Arrays.asList("milk"), texts(messages, R.id.title_txt));
		assertTrue(texts(messages, R.id.sub_title_txt).get(0).matches(TIME));

		// The add button on a note's view opens the editor for a new message under that note's
		// title.
		View add = view.get().findViewById(R.id.add_new_button);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals("Updated", edit(view, null, "eggs"));
		// The same ListView object shows the new message after the view resumes, appended after
		// the older one, and the note still has one table row.
		assertEquals(Arrays.asList("milk", "eggs"), texts(messages, R.id.title_txt));
		assertEquals(1, rows());
	}

	@Test
	public void selectCopyShareDeleteEditMessages() {
		addNote("Shop", "milk");
		addNote("Shop", "eggs");
		addNote("Shop", "tea");
		ActivityController<MessageViewActivity> view = openFirstNote();
		MessageViewActivity v = view.get();
		ListView messages = v.findViewById(R.id.listview1);
		TextView header = v.findViewById(R.id.topbar_title);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) v.findViewById(R.id.bottom_buttons)).getChildAt(0);

		// A long press starts selection with row 0; a tap in selection mode adds row 1, so the
		// header counts 2 and the single-item edit button is disabled.
		messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(0), 0, 0);
		messages.performItemClick(messages.getChildAt(1), 1, 0);
		idle();
		assertEquals("2 item(s) selected", header.getText().toString());
		assertEquals(View.VISIBLE, v.findViewById(R.id.bottom_buttons).getVisibility());
		assertFalse(v.findViewById(R.id.edit_but).isEnabled());
		// Bottom-button order in this layout is copy, delete, edit, share.
		buttons.getChildAt(0).performClick(); // copy
		ClipboardManager clip = app.getSystemService(ClipboardManager.class);
		// The selected messages are joined with a blank line, and copying ends selection, so the
		// header shows the note title again.
		assertEquals("milk\n\neggs", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Shop", header.getText().toString());

		shadowOf(v).clickMenuItem(R.id.action_edit);
		// The edit menu starts selection with nothing selected, shown as "Select message".
		assertEquals("Select message", header.getText().toString());
		messages.performItemClick(messages.getChildAt(2), 2, 0);
		buttons.getChildAt(3).performClick(); // share
		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share wraps an ACTION_SEND intent in a chooser, carrying the selected text.
		assertEquals("tea", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(v).clickMenuItem(R.id.action_edit);
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		buttons.getChildAt(1).performClick(); // delete
		idle();
		// Deleting removes the message from both the list and the note file.
		assertEquals(Arrays.asList("eggs", "tea"), texts(messages, R.id.title_txt));
		assertFalse(noteFiles().contains("milk"));

		shadowOf(v).clickMenuItem(R.id.action_edit);
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		assertTrue(v.findViewById(R.id.edit_but).isEnabled());
		buttons.getChildAt(2).performClick(); // edit
		// peek leaves the intent in place, so edit() can still follow it.
		Intent editor = shadowOf(v).peekNextStartedActivity();
		assertEquals("eggs", editor.getStringExtra("description"));
		assertEquals("Updated", edit(view, null, "bread"));
		// An edited message moves to the end: "tea, bread" after editing "eggs".
		assertEquals(Arrays.asList("tea", "bread"), texts(messages, R.id.title_txt));
		assertFalse(noteFiles().contains("eggs"));

		// Of two equal messages, the edit replaces one.
		v.findViewById(R.id.add_new_button).performClick();
		assertEquals("Updated", edit(view, null, "tea"));
		shadowOf(v).clickMenuItem(R.id.action_edit);
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		buttons.getChildAt(2).performClick(); // edit
		assertEquals("Updated", edit(view, null, "milk"));
		// Trace: "tea, bread" plus a new "tea" gives "tea, bread, tea". Editing row 0 to "milk"
		// drops that one "tea" and appends "milk", which leaves "bread, tea, milk".
		assertEquals(Arrays.asList("bread", "tea", "milk"), texts(messages, R.id.title_txt));
	}

	@Test
	public void renameAndDeleteNote() {
		addNote("Shop", "milk");
		// A row's more button opens the popup with Rename; the dialog's text field is found by
		// type.
		notesList().getChildAt(0).findViewById(R.id.more_button).performClick();
		popup("Rename");
		android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		find(rename.getWindow().getDecorView(), EditText.class).setText("Food");
		positive(rename);
		assertEquals(Arrays.asList("Food"), texts(notesList(), R.id.title_txt));

		ListView list = notesList();
		// A long press on a row opens the popup with Delete, and Delete asks for confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		popup("Delete");
		positive(ShadowDialog.getLatestDialog());
		assertEquals(0, notesList().getChildCount());
		// Deleting the last note shows the empty text and clears both the table and the note
		// files.
		assertEquals("No item found", ((TextView) notesTab().findViewById(R.id.loading_txt)).getText().toString());
		assertEquals(0, rows());
		assertEquals("", noteFiles());
	}

	private static void run(List<Runnable> loads) {
		// Iterates a copy, so a task queued while the loop runs cannot disturb it; clear() then
		// empties the list, and idle() delivers what the tasks posted.
		new ArrayList<>(loads).forEach(Runnable::run);
		loads.clear();
		idle();
	}

	@Test
	public void tapsWhileListsReload() {
		addNote("Alpha", "milk");
		addNote("Beta", "tea");
		// Sorting on choice 0 puts "Alpha" before "Beta", so rows 0 and 1 are known below.
		sortBy(0, DialogInterface.BUTTON_POSITIVE);
		// From here a load runs only at run(loads), as one on a thread of its own ends later.
		List<Runnable> loads = new ArrayList<>();
		// From this point a started AsyncTask is only queued, so a load runs only when the test
		// asks for it.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ListView list = notesList();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		popup("Delete");
		positive(ShadowDialog.getLatestDialog());
		// Runs the queued load without idling the main looper, so the list still shows both rows
		// when Beta is tapped.
		new ArrayList<>(loads).forEach(Runnable::run);
		// Beta, tapped where it still shows before the loaded rows reach the list, opens
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The intent is inspected and not followed; the tapped row's note travels as the
		// serializable extra "notes".
		assertEquals("Beta", ((Note) shadowOf(main.get()).getNextStartedActivity().getSerializableExtra("notes")).getTitle());
		run(loads);
		assertEquals(Arrays.asList("Beta"), texts(list, R.id.title_txt));

		// Opening the note queues its message load, which run(loads) then completes.
		ActivityController<MessageViewActivity> view = openFirstNote();
		run(loads);
		ListView messages = view.get().findViewById(R.id.listview1);
		view.get().findViewById(R.id.add_new_button).performClick();
		ActivityController<MessageEditActivity> ed = go(view, MessageEditActivity.class);
		ed.get().onBackPressed();
		// Confirms leaving without saving, so the editor finishes and back() can resume the note,
		// which queues another reload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(ed, view);
		// Back on the note, its message is long pressed while the reload runs
		messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(0), 0, 0);
		// Selection works on the rows still shown; the reload that follows keeps the message list
		// as "tea".
		assertEquals("1 item(s) selected", ((TextView) view.get().findViewById(R.id.topbar_title)).getText().toString());
		run(loads);
		assertEquals(Arrays.asList("tea"), texts(messages, R.id.title_txt));
	}

	private void sortBy(int item, int button) {
		shadowOf(main.get()).clickMenuItem(R.id.action_sort_notes);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A negative item taps no choice, so the dialog's preselected one applies.
		if (item >= 0) shadowOf(dialog).clickOnItem(item);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void sortByNameOrDate() {
		DbManager db = new DbManager(app);
		// Rows are inserted straight into the table, with the second stored a day after the first,
		// so only the sort order decides which shows first.
		for (String[] n : new String[][]{{"1", "Alpha", "2020-01-01 12:00:00"}, {"2", "Beta", "2020-01-02 12:00:00"}}) {
			ContentValues row = new ContentValues();
			row.put("file_id", n[0]);
			row.put("file_path", n[0] + ".txt");
			row.put("title", n[1]);
			row.put("icon", 0);
			row.put("stored_date", n[2]);
			row.put("message_count", 1);
			db.insertRow(row, "notes_table");
		}
		android.support.v7.widget.Toolbar bar = main.get().findViewById(R.id.my_awesome_toolbar);
		assertTrue(bar.getMenu().findItem(R.id.action_sort_notes).isVisible());
		sortBy(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha", "Beta"), texts(notesList(), R.id.title_txt));
		assertEquals(Arrays.asList("January 01, 2020", "January 02, 2020"), texts(notesList(), R.id.sub_title_txt));
		// The chosen index is stored under notesSortingType; choice 1 puts the later-stored note
		// first.
		assertEquals(0, main.get().prefs.getInt("notesSortingType", -1));
		sortBy(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Beta", "Alpha"), texts(notesList(), R.id.title_txt));
		assertEquals(1, main.get().prefs.getInt("notesSortingType", -1));

		// A choice left with Cancel is not applied, not even by the next reload.
		sortBy(0, DialogInterface.BUTTON_NEGATIVE);
		// A full stop-and-restart cycle makes the list reload from the stored choice.
		main.pause().stop().restart().resume();
		idle();
		assertEquals(Arrays.asList("Beta", "Alpha"), texts(notesList(), R.id.title_txt));
		assertEquals(1, main.get().prefs.getInt("notesSortingType", -1));
		// Sort with no tap keeps the preselected choice, not the cancelled one.
		sortBy(-1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Beta", "Alpha"), texts(notesList(), R.id.title_txt));
		assertEquals(1, main.get().prefs.getInt("notesSortingType", -1));
	}

	@Test
	public void restoreFromNoteFiles() {
		// Noon local time, so the shown day does not hang on the time zone.
		long jan1 = new java.util.GregorianCalendar(2020, 0, 1, 12, 0).getTimeInMillis(), day = 86400000L;
		// Template of one message entry: title, text and time in milliseconds.
		String entry = "{\"title\":\"%s\",\"desc\":\"%s\",\"date\":\"%d\"}";
		File dir = new File(AppHelper.appDataDir);
		dir.mkdirs();
		// A note whose first message was later edited: its file keeps the old time as its name.
		// It was renamed before its second message, so that message carries the new title.
		NoteBackup.writeFile(dir + "/" + (jan1 - day) + ".txt", NoteBackup.encodeBase64("{\"values\":["
				+ String.format(entry, "Old", "b", jan1) + "," + String.format(entry, "New", "c", jan1 + day) + "]}"));
		// A second note with one message from nine days earlier.
		NoteBackup.writeFile(dir + "/1.txt", NoteBackup.encodeBase64("{\"values\":[" + String.format(entry, "Any", "a", jan1 - 9 * day) + "]}"));
		// Subfolders and their files are not note files: only two notes are restored.
		new File(dir, "intruder").mkdirs();
		new File(dir, "theme").mkdirs();
		NoteBackup.writeFile(dir + "/intruder/1.jpg", "jpeg");

		shadowOf(main.get()).clickMenuItem(R.id.action_restore_notes);
		idle();
		// The restored list shows the renamed note first, under the title of its last message,
		// dated by that message rather than by its file name.
		assertEquals(Arrays.asList("New", "Any"), texts(notesList(), R.id.title_txt));
		assertEquals("January 02, 2020", texts(notesList(), R.id.sub_title_txt).get(0));
		ActivityController<MessageViewActivity> view = openFirstNote();
		// The restored note keeps both messages in file order.
		assertEquals(Arrays.asList("b", "c"), texts(view.get().findViewById(R.id.listview1), R.id.title_txt));

		shadowOf(main.get()).clickMenuItem(R.id.action_restore_notes);
		// A second restore finds nothing new, says so and adds no row.
		assertEquals("no item restored", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows());
	}

	@Test
	public void leavingEditorWithTextAsks() {
		main.get().findViewById(R.id.add_notes_button).performClick();
		ActivityController<MessageEditActivity> ed = go(main, MessageEditActivity.class);
		((EditText) ed.get().findViewById(R.id.notes_description)).setText("draft");
		ed.get().onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Back with unsaved text asks first, and the negative button keeps the editor open.
		assertEquals("Are you sure? you want to close without saving it?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ed.get().isFinishing());
		// The toolbar's home button asks the same question; confirming closes the editor without
		// saving.
		shadowOf(ed.get()).clickMenuItem(android.R.id.home);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ed.get().isFinishing());
		assertEquals(0, rows());

		main.get().findViewById(R.id.add_notes_button).performClick();
		// Built straight from the recorded intent, skipping go()'s lifecycle steps on the main
		// screen.
		ActivityController<MessageEditActivity> empty = Robolectric.buildActivity(MessageEditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		empty.get().onBackPressed();
		// An editor with no text closes on back without asking.
		assertTrue(empty.get().isFinishing());
	}
}
