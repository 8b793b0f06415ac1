/*
 * Lets the user write a titled message and saves it as an entry of a note, whose row lives in
 * notes_table and whose entries live in a JSON file under AppHelper.appDataDir, encoded by
 * NoteBackup.encodeBase64. onCreate fills the fields from the "notes" and "description" extras.
 * Done runs saveNote, which checks both fields and starts SaveNoteTask. That task either creates a
 * new row and file or rewrites the existing note's file and then updates its row. expectingResult,
 * inherited from BaseLockActivity, decides in onPause whether the screen ends with result 1234.
 * onStart, onResume and the permission request set or clear it.
 */
package kk.message;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import kk.common.DialogUtils;
import kk.helper.AppHelper;
import kk.helper.DbManager;
import kk.new_ui.BaseLockActivity;
import app.utils.AdManager;
import app.utils.FontUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageEditActivity extends BaseLockActivity {

    /**
     * Comes from the "notes" extra and stays null for a new message, unless a save finds an
     * existing note with the same title.
     */
    private Note editingNote;
    /**
     * True until a "notes" extra arrives or SaveNoteTask finds a title match; it picks both the
     * save branch and the final toast.
     */
    private boolean isNewNote = true;
    private EditText descriptionField;
    private EditText titleField;
    /**
     * The text from the "description" extra; when non-empty, saving replaces the first entry with
     * exactly this desc instead of adding one, and the message count is kept.
     */
    private String initialDescription;
    private TextView topbarTitle;
    private DbManager dbHelper;
    /**
     * Holds what AdManager.showInterstitialAd returned in onCreate; only the first onResume reads
     * it and then clears it.
     */
    private boolean resumeCheckPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_edit_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        topbarTitle = (TextView) findViewById(R.id.topbar_title);
        topbarTitle.setTypeface(FontUtils.getRegularFont());
        topbarTitle.setText("Add Message");
        setupActionBar(getSupportActionBar());
        titleField = (EditText) findViewById(R.id.notes_title);
        descriptionField = (EditText) findViewById(R.id.notes_description);
        dbHelper = new DbManager(this);
        // An existing note fills only the title field; its stored messages stay in the file and
        // are not loaded here.
        if (getIntent().hasExtra("notes")) {
            editingNote = (Note) getIntent().getSerializableExtra("notes");
            titleField.setText(editingNote.getTitle());
            isNewNote = false;
            descriptionField.requestFocus();
        }
        if (getIntent().hasExtra("description")) {
            initialDescription = getIntent().getStringExtra("description");
            descriptionField.setText(getIntent().getStringExtra("description"));
        }

        resumeCheckPending = AdManager.showInterstitialAd(prefs, false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStoragePermissions();
            }
        }, 500);
    }

    /**
     * Takes the first row whose title equals the text exactly and returns a Note with only its id,
     * file name and message count set, or null when nothing matches or the query throws.
     */
    private Note findNoteByTitle(String title) {
        Cursor cursor;
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        Note note = null;
        try {
            cursor = db.rawQuery("select file_id, file_path, message_count from notes_table where title=?", new String[]{title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                note = new Note();
                note.setId(cursor.getString(0));
                note.setFileName(cursor.getString(1));
                note.setMessageCount(cursor.getInt(2));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return note;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_edit_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                saveNote();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void confirmClose() {
        // With both fields empty the screen closes at once; otherwise Yes finishes without saving
        // and No only dismisses the dialog.
        if (TextUtils.isEmpty(titleField.getText()) && TextUtils.isEmpty(descriptionField.getText())) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Caution");
            builder.setMessage("Are you sure? you want to close without saving it?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    private void saveNote() {
        // The title is checked first, so with both fields empty only "Title is empty" shows; the
        // task starts only when both have text.
        if (TextUtils.isEmpty(titleField.getText())) {
            Toast.makeText(MessageEditActivity.this, "Title is empty", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(descriptionField.getText())) {
            Toast.makeText(MessageEditActivity.this, "Message is empty", Toast.LENGTH_SHORT).show();
        } else {
            new SaveNoteTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause while the flag is true closes this screen with code 1234 and an empty intent.
        // The flag is then set true again, so a later pause is spared only if onResume,
        // requestStoragePermissions or the permission dialog's confirm clears it first.
        if (expectingResult) {
            setResult(1234, new Intent());
            finish();
        }
        expectingResult = true;
    }

    private class SaveNoteTask extends AsyncTask<Void, Void, Void> {
        // Set when the note's file could not be read or written; its row is then left as it was.
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The text, the save time in milliseconds and a formatted date are taken once, and
            // both branches below use them.
            String desc = descriptionField.getText().toString();
            String title = titleField.getText().toString();
            long time = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format(Calendar.getInstance().getTime());
            Note theNote;
            if (isNewNote) {
                // a note with the same title is updated instead of creating a duplicate
                theNote = findNoteByTitle(title);
                if (theNote != null) {
                    isNewNote = false;
                    // Kept so that Done, pressed again after a failed save, updates this note.
                    editingNote = theNote;
                } else {
                    // With no title match, theNote is editingNote, which is null here, but the
                    // new-note branch does not read it.
                    theNote = editingNote;
                }
            } else {
                theNote = editingNote;
            }
            if (isNewNote) {
                // For time 12345 the row gets file_id 12345, file_path "12345.txt", message_count
                // 1 and an icon from 0 to 4. The file holds one entry with that title, desc and
                // date "12345".
                ContentValues contentValues = new ContentValues();
                contentValues.put("file_id", time);
                contentValues.put("file_path", time + ".txt");
                contentValues.put("title", title);
                contentValues.put("icon", new Random().nextInt(5));
                contentValues.put("stored_date", date);
                contentValues.put("message_count", 1);
                // The result of mkdirs is not checked; writeFile below decides whether the save
                // counts.
                new File(AppHelper.appDataDir).mkdirs();

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray values = new JSONArray();

                    JSONObject descObj = new JSONObject();

                    descObj.put("title", title);
                    descObj.put("desc", desc);
                    descObj.put("date", time + "");
                    values.put(descObj);
                    jsonObject.put("values", values);
                    String json = jsonObject.toString();
                    Logger.json(json);

                    // A false return from writeFile becomes an IOException, so the shared catch
                    // sets failed and no row is inserted.
                    if (!NoteBackup.writeFile(AppHelper.appDataDir + "/" + time + ".txt", NoteBackup.encodeBase64(json)))
                        throw new IOException("Note file not written");
                    // The row is added only once its file is written.
                    dbHelper.insertRow(contentValues, "notes_table");
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }

            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", title);
                contentValues.put("stored_date", date);
                // An added message raises the note's message_count by one, while an edited one
                // replaces its entry and keeps the count.
                contentValues.put("message_count", theNote.getMessageCount() + (TextUtils.isEmpty(initialDescription) ? 1 : 0));
                try {
                    // An exception from reading, decoding or parsing lands in the catch before
                    // anything is written, so both the file and the row stay as they were.
                    String fileData = NoteBackup.readFile(AppHelper.appDataDir + "/" + theNote.getFileName());
                    String rawJSON = NoteBackup.decodeBase64(fileData);
                    JSONObject wholeJObj = new JSONObject(rawJSON);
                    JSONArray values = wholeJObj.getJSONArray("values");

                    // When the screen was opened with a description, the first entry whose desc
                    // equals it exactly is dropped and the new text is appended. The rebuilt
                    // tmpJObj is what gets written.
                    if (!TextUtils.isEmpty(initialDescription)) {
                        JSONObject tmpJObj = new JSONObject();
                        JSONArray tmpJsonArray = new JSONArray();
                        boolean dropped = false;
                        // With entries A, B, A and initialDescription A, the loop keeps B and the
                        // second A, and the new text is appended, giving B, A, new. If no entry
                        // matches, all entries are kept and the new one is still appended.
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject jsonObject = values.getJSONObject(i);
                            if (dropped || !jsonObject.getString("desc").equals(initialDescription)) {
                                tmpJsonArray.put(jsonObject);
                            } else {
                                dropped = true;
                            }
                        }
                        tmpJObj.put("values", tmpJsonArray);

                        JSONObject descObj = new JSONObject();
                        descObj.put("title", title);
                        descObj.put("desc", desc);
                        descObj.put("date", time + "");
                        // The entry is appended after tmpJsonArray was put into tmpJObj; org.json
                        // keeps the array by reference, so the entry still appears in the written
                        // text.
                        tmpJsonArray.put(descObj);
                        String json = wholeJObj.toString();
                        Logger.json(json);
                        if (!NoteBackup.writeFile(AppHelper.appDataDir + "/" + theNote.getFileName(),
                                NoteBackup.encodeBase64(tmpJObj.toString())))
                            throw new IOException("Note file not written");

                    } else {
                        JSONObject descObj = new JSONObject();

                        descObj.put("title", title);
                        descObj.put("desc", desc);
                        descObj.put("date", time + "");
                        // Without a description the entry goes onto the file's own array, so
                        // earlier entries keep their order and the new one is last.
                        values.put(descObj);
                        String json = wholeJObj.toString();
                        Logger.json(json);
                        if (!NoteBackup.writeFile(AppHelper.appDataDir + "/" + theNote.getFileName(),
                                NoteBackup.encodeBase64(json)))
                            throw new IOException("Note file not written");
                    }
                    // The row takes the new title, date and count only once the file is written.
                    dbHelper.updateNote(contentValues, theNote.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // doInBackground may have flipped isNewNote after a title match, so such a save shows
            // "Updated". Both save branches finish the screen; a failed save leaves it open with
            // the text, so Done can be pressed again.
            if (failed) {
                Toast.makeText(MessageEditActivity.this, "Not saved", Toast.LENGTH_LONG).show();
            } else if (isNewNote) {
                Toast.makeText(MessageEditActivity.this, "Saved", Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                Toast.makeText(MessageEditActivity.this, "Updated",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When showInterstitialAd returned true in onCreate, the first resume leaves the flag
        // false, so the next pause does not close the screen; every later resume sets it true.
        expectingResult = !resumeCheckPending;
        resumeCheckPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start; the onResume that follows may clear it again.
        expectingResult = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 2909 is the code used by requestStoragePermissions; results for any other code are
            // ignored.
            case 2909: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                } else {
                    // Only grantResults[0] is checked, which belongs to WRITE_EXTERNAL_STORAGE
                    // because it is first in the request; a denial shows a dialog whose confirm
                    // asks again.
                    Logger.i("Permission Denied");
                    DialogUtils.showDialog(this, "Permission Needed", getString(R.string.without_this_permission_app_will_never_work), "Got it", new DialogUtils.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            // The flag is cleared before asking again, so the pause for the system
                            // dialog does not close the screen.
                            expectingResult = false;
                            requestStoragePermissions();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * On API 23 and later, asks for both read and write storage when either is missing, clearing
     * expectingResult first, and returns true. It returns false when nothing was asked, including
     * on older versions.
     */
    private boolean requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            boolean needsWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);
            if (needsRead || needsWrite) {
                expectingResult = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
                return true;
            }
        }
        return false;
    }
}
