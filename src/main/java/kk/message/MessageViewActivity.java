/*
 * Shows the messages stored in one note's file, lets the user pick some for copy, share, edit or
 * delete, and finishes itself when it is left without starting one of its own screens.
 * LoadNotesTask decodes the note's Base64 JSON file in the background and fills the shared notes
 * list, which NoteAdapter displays. Taps and long-clicks toggle rows into selectedNotes, and the
 * bottom buttons act on that list. Deleting rewrites the whole file and reloads it. The
 * expectingResult flag is cleared before each launch that pauses this screen, and onStart,
 * onResume and onPause set or read it.
 */
package kk.message;

import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import kk.common.DialogUtils;
import kk.common.RatingHelper;
import kk.helper.AppHelper;
import kk.helper.DbManager;
import kk.new_ui.BaseLockActivity;
import app.utils.AdManager;
import app.utils.DateUtils;
import app.utils.FontUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewActivity extends BaseLockActivity {
    private ListView listView;
    private TextView addButton;
    private TextView titleView;
    private MenuItem editMenuItem;
    private ClipboardManager clipboardManager;
    private DbManager dbHelper;
    private Note noteInfo;
    private RelativeLayout bottomButtons;
    private Button editButton;
    private NoteAdapter adapter;
    /**
     * One list object for the whole lifetime: the adapter holds this same reference, and
     * onLoadComplete clears and refills it rather than replacing it.
     */
    private ArrayList<NoteRecord> notes = new ArrayList<>();
    /**
     * Kept in tap order, not list order, so copied or shared text follows the order in which rows
     * were picked.
     */
    private ArrayList<NoteRecord> selectedNotes = new ArrayList<>();
    private boolean selectionMode = false;
    /**
     * Set from the ad call in onCreate. The first onResume consumes it to leave expectingResult
     * false, so the pause that follows does not finish the screen.
     */
    private boolean ignoreNextResume = false;

    /**
     * With two rows picked the title reads "2 item(s) selected" and edit is disabled. Edit is
     * enabled only for exactly one, because editButtonClick uses only the first selected row.
     */
    private void updateHeader() {
        if (selectionMode) {
            if (selectedNotes.size() > 0) {
                titleView.setText(selectedNotes.size() + " item(s) selected");
            } else {
                titleView.setText("Select message");
            }
        } else {
            titleView.setText(noteInfo.getTitle());
        }

        if (selectedNotes.size() == 1) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
        }
    }

    /**
     * editMenuItem must already be set, which is why the first call comes from
     * onCreateOptionsMenu. That first call with false also runs the slide-out, which reveals the
     * add button that onCreate hid.
     */
    private void setSelectionMode(boolean selection) {
        if (selection) {
            selectionMode = true;
            YoYo.with(Techniques.FadeOut).duration(200).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    addButton.setVisibility(View.GONE);
                    bottomButtons.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp).duration(200).playOn(bottomButtons);
                }
            }).playOn(addButton);
            editMenuItem.setIcon(R.drawable.close);
        } else {
            selectionMode = false;
            YoYo.with(Techniques.SlideOutDown).duration(200).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    bottomButtons.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn).duration(200).playOn(addButton);
                }
            }).playOn(bottomButtons);
            editMenuItem.setIcon(R.drawable.ic_action_select);
            // Clears the row flags and redraws, so getView stops painting any row as selected.
            for (NoteRecord item : notes) {
                item.setSelected(false);
            }
            refreshList();
        }

        // Cleared on entry too, so the long-click handler must add its row only after calling
        // this.
        selectedNotes.clear();
        updateHeader();
    }

    /**
     * A new adapter is built only when none is attached yet. Otherwise the existing one is pointed
     * at notes again and told to redraw.
     */
    private void refreshList() {
        if (adapter != null && listView.getAdapter() != null) {
            adapter.setNotes(notes);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new NoteAdapter(this, notes);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Returns true only when a request was issued. Below API 23 the permissions are granted at
     * install, so it returns false.
     */
    private boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean needAlert = !(readCheck == PackageManager.PERMISSION_GRANTED) || !(writeCheck == PackageManager.PERMISSION_GRANTED);
            Logger.i("needsRead :: " + (readCheck != PackageManager.PERMISSION_GRANTED) + ", " + (writeCheck != PackageManager.PERMISSION_GRANTED));
            if (needAlert) {
                // The system permission dialog pauses this activity, so the flag is cleared to
                // keep onPause from finishing it.
                expectingResult = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        }, 2909);
                return true;
            }
        }

        return false;
    }

    public void copyButtonClick(View view) {
        if (selectedNotes.size() > 0) {
            String text = "";
            // Joins labels with a blank line between them and none after the last: labels "a",
            // "b", "c" give "a\n\nb\n\nc".
            for (int i = 0; i < selectedNotes.size(); i++) {
                if (i == selectedNotes.size() - 1) {
                    text = text + selectedNotes.get(i).getLabel();
                } else {
                    text = text + selectedNotes.get(i).getLabel() + "\n\n";
                }
            }

            ClipData clip = ClipData.newPlainText("label", text);
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(this, "Notes copied", Toast.LENGTH_SHORT).show();
            setSelectionMode(false);
        } else {
            Toast.makeText(this, "No notes are selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file is the store: the remaining records are written back in full, then re-read so the
     * list matches what is on disk.
     */
    public void deleteClick(View view) {
        if (selectedNotes.size() > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray array = new JSONArray();

                for (NoteRecord item : selectedNotes) {
                    notes.remove(item);
                }
                for (NoteRecord item : notes) {
                    JSONObject obj = new JSONObject();
                    // Every kept record is written under the note's current title, whatever title
                    // it was loaded with.
                    obj.put("title", noteInfo.getTitle());
                    obj.put("desc", item.getLabel());
                    // Milliseconds since the epoch, stored as a string; loadNotes and importNotes
                    // parse it back with Long.parseLong.
                    obj.put("date", "" + item.getTimestamp().getTime());
                    array.put(obj);
                }
                jsonObject.put("values", array);
                Logger.json(jsonObject.toString());
                NoteBackup.writeFile(AppHelper.appDataDir + "/" + noteInfo.getFileName(), NoteBackup.encodeBase64(jsonObject.toString()));

                // Reloads asynchronously. The in-memory list already lacks the deleted rows, so
                // the screen is right before the task finishes.
                new LoadNotesTask().execute();

                // Reached only when no exception was thrown; after a failure the selection stays
                // on screen.
                setSelectionMode(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "No notes are selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached only with exactly one row selected, since updateHeader enables the button for
     * nothing else.
     */
    public void editButtonClick(View view) {
        expectingResult = false;
        Intent intent = new Intent(this, MessageEditActivity.class);
        intent.putExtra("notes", noteInfo);
        intent.putExtra("description", selectedNotes.get(0).getLabel());
        startActivityForResult(intent, 0);
        // Runs after the launch, so selectedNotes is read before this call clears it.
        setSelectionMode(false);
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_view_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        titleView = (TextView) findViewById(R.id.topbar_title);
        titleView.setTypeface(FontUtils.getRegularFont());
        setupActionBar(getSupportActionBar());

        listView = (ListView) findViewById(R.id.listview1);
        addButton = (TextView) findViewById(R.id.add_new_button);
        bottomButtons = (RelativeLayout) findViewById(R.id.bottom_buttons);
        editButton = (Button) findViewById(R.id.edit_but);
        listView.setOnItemClickListener(new NoteItemClickListener());
        listView.setOnItemLongClickListener(new NoteLongClickListener());
        dbHelper = new DbManager(this);
        // The "notes" extra must be present: its title is read on the next line and its file name
        // by every load and save.
        noteInfo = (Note) getIntent().getSerializableExtra("notes");

        titleView.setText(noteInfo.getTitle());
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Stays hidden until onCreateOptionsMenu calls setSelectionMode(false), which fades it in.
        addButton.setVisibility(View.GONE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expectingResult = false;
                Intent intent = new Intent(MessageViewActivity.this, MessageEditActivity.class);
                intent.putExtra("notes", noteInfo);
                startActivityForResult(intent, 0);
            }
        });
        // When this returns true, the next resume is not treated as the user coming back, so the
        // pause it causes does not close the screen.
        ignoreNextResume = AdManager.showInterstitialAd(prefs, false);

        // Defers the permission prompt by 500 ms, until after creation has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStoragePermission();
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_view_activity_menu, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        // Puts the icon, buttons and header into their non-selection state now that the menu item
        // exists.
        setSelectionMode(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit:
                setSelectionMode(!selectionMode);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // Every item counts as handled, including ones this switch does not match.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen without starting an expected activity closes it
        if (expectingResult) {
            // The result code 1234 is returned to the caller together with an empty intent.
            setResult(1234, new Intent());
            finish();
        }
        // Re-armed so the next pause closes the screen unless onResume or a launch clears it
        // again.
        expectingResult = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 2909 is the request code passed in requestStoragePermission. Only the first result,
            // for write access, is checked.
            case 2909: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                } else {
                    Logger.i("Permission Denied");
                    DialogUtils.showDialog(this, "Permission Needed", getString(R.string.without_this_permission_app_will_never_work),
                            "Got it", new DialogUtils.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // Confirming the dialog asks again, so a user who keeps
                                    // refusing sees the prompt each time.
                                    expectingResult = false;
                                    requestStoragePermission();
                                }
                            });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Normally true, so leaving the screen finishes it; the ad flag from onCreate skips this
        // once.
        expectingResult = !ignoreNextResume;
        ignoreNextResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        expectingResult = true;
        // Also reloads after returning from MessageEditActivity, so saved edits appear.
        new LoadNotesTask().execute();
    }

    public void shareButClicked(View view) {
        if (selectedNotes.size() > 0) {
            String text = "";
            // Joins labels in the same way as copyButtonClick, with a blank line between them.
            for (int i = 0; i < selectedNotes.size(); i++) {
                if (i == selectedNotes.size() - 1) {
                    text = text + selectedNotes.get(i).getLabel();
                } else {
                    text = text + selectedNotes.get(i).getLabel() + "\n\n";
                }
            }
            RatingHelper.shareText(this, text);
            setSelectionMode(false);
        } else {
            Toast.makeText(this, "No notes are selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing outside selection mode. Inside it, the tap toggles one row and repaints the
     * visible row directly instead of redrawing the list, using the same background rule as
     * getView.
     */
    private class NoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if (selectionMode) {
                NoteRecord item = notes.get(position);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.parent);
                if (item.isSelected()) {
                    item.setSelected(false);
                    layout.setBackgroundResource(R.drawable.chat_box_9);
                    selectedNotes.remove(item);
                    updateHeader();
                } else {
                    item.setSelected(true);
                    layout.setBackgroundColor(Color.parseColor("#20000000"));
                    selectedNotes.add(item);
                    updateHeader();
                }
            }

        }
    }

    /**
     * Starts selection mode with the pressed row already selected. It returns true so the
     * long-press is consumed and no item click follows.
     */
    private class NoteLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {

            if (!selectionMode) {
                setSelectionMode(true);
                NoteRecord item = notes.get(pos);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.parent);
                item.setSelected(true);
                layout.setBackgroundColor(Color.parseColor("#20000000"));
                selectedNotes.add(item);
                updateHeader();
            }
            return true;
        }

    }

    /**
     * Renders notes with the view-holder pattern. Selection is read from each record, so recycled
     * rows always match the model.
     */
    private class NoteAdapter extends BaseAdapter {
        private ArrayList<NoteRecord> notes;
        private LayoutInflater inflater;

        public NoteAdapter(Activity activity, ArrayList<NoteRecord> notes) {
            this.notes = notes;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setNotes(ArrayList<NoteRecord> notes) {
            this.notes = notes;
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int pos) {
            return notes.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Returns 0 for every row; no id is read from the records.
            return 0;
        }

        @Override
        public View getView(int pos, View view, final ViewGroup viewGroup) {
            ViewHolder holder;

            // Inflates and looks up the child views only for a new row; a recycled view reuses the
            // holder stored in its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.message_view_list_item, null);
                holder.parentLayout = (LinearLayout) view.findViewById(R.id.parent);
                holder.titleView = (TextView) view.findViewById(R.id.title_txt);
                holder.subTitleView = (TextView) view.findViewById(R.id.sub_title_txt);
                holder.titleView.setTypeface(FontUtils.getCondensedFont());
                holder.subTitleView.setTypeface(FontUtils.getCondensedFont());
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            NoteRecord item = notes.get(pos);
            holder.titleView.setText(item.getLabel());
            holder.subTitleView.setText(DateUtils.formatRelativeDate(item.getTimestamp()));

            if (item.isSelected()) {
                holder.parentLayout.setBackgroundColor(Color.parseColor("#20000000"));
            } else {
                holder.parentLayout.setBackgroundResource(R.drawable.chat_box_9);
            }
            return view;
        }

        private class ViewHolder {
            LinearLayout parentLayout;
            TextView titleView;
            TextView subTitleView;
        }
    }

    /**
     * Progress value 1 means "no usable file" and produces a toast on the main thread. The parsed
     * records are handed over in onPostExecute.
     */
    private class LoadNotesTask extends AsyncTask<Void, Integer, Void> {
        // Filled off the main thread; the adapter's list takes its records in onLoadComplete.
        private final ArrayList<NoteRecord> loaded = new ArrayList<>();

        protected Void loadNotes(Void... notes1) {
            try {
                // A missing file is reported the same way as a broken one, through
                // publishProgress(1).
                if (new File(AppHelper.appDataDir + "/" + noteInfo.getFileName()).exists()) {
                    String fileContent = NoteBackup.decodeBase64(NoteBackup.readFile(AppHelper.appDataDir + "/" + noteInfo.getFileName()));
                    JSONObject obj = new JSONObject(fileContent);
                    Logger.json(obj.toString());
                    JSONArray array = obj.getJSONArray("values");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject child = array.getJSONObject(i);
                        NoteRecord record = new NoteRecord();
                        record.setLabel(child.getString("desc"));
                        record.setTimestamp(new Date(Long.parseLong(child.getString("date"))));
                        // The index is the record's position in the file's values array.
                        record.setIndex(i);
                        loaded.add(record);
                    }
                } else {
                    publishProgress(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be decoded or parsed shows the same message as a missing one.
                publishProgress(1);
            }
            return null;
        }

        /**
         * Runs on the main thread. If parsing stopped part way, the records read before the
         * failure are still shown.
         */
        protected void onLoadComplete(Void result) {
            super.onPostExecute(result);
            notes.clear();
            notes.addAll(loaded);
            refreshList();
        }

        protected void showLoadError(Integer... errorCode) {
            super.onProgressUpdate(errorCode);
            // Only code 1 is handled; any other value shows nothing.
            if (errorCode[0] == 1) {
                Toast.makeText(MessageViewActivity.this, "File currepted", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadNotes(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadComplete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... errorCode) {
            showLoadError(errorCode);
        }
    }
}
