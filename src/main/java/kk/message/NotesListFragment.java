/*
 * Shows the notes of notes_table in a ListView and lets the user open, rename, delete, restore and
 * sort them. onCreateView wires the views, reads the saved sort choice and creates the DbManager;
 * onStart, and every rename, delete, restore or confirmed sort, runs LoadNotesTask. That task
 * queries the table off the main thread into a list of its own, then copies the rows into the
 * shared notes list and calls refreshList to bind it to NoteAdapter. A tap opens
 * MessageViewActivity with the Note, while a long press or a row's more button opens the popup
 * menu. sortBy holds the choice pending in the sort dialog, and savedSortBy holds the confirmed
 * one that the loader reads.
 */
package kk.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kk.applocker.ApplicationListActivity;
import kk.helper.AppHelper;
import kk.helper.DbManager;
import app.utils.DateUtils;
import app.utils.FontUtils;

public class NotesListFragment extends Fragment {

    /**
     * This one list instance is held by NoteAdapter. Each load fills a list of its own, whose rows
     * replace this list's on the main thread just before refreshList runs.
     */
    private ArrayList<Note> notes = new ArrayList<>();
    private ListView listView;
    private TextView statusText;
    private Button addButton;
    private NoteAdapter adapter;
    /**
     * Host activity, whose prefs and inForeground fields this fragment reads and writes.
     */
    private ApplicationListActivity activity;
    /**
     * Choice pending in the sort dialog: 0 sorts by name, 1 by date.
     */
    private int sortBy = 0;
    /**
     * Confirmed sort choice, kept equal to the "notesSortingType" preference once it is set.
     */
    private int savedSortBy = 0;
    private DbManager store;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        // The cast ties this fragment to ApplicationListActivity; any other host throws
        // ClassCastException here.
        activity = (ApplicationListActivity) getActivity();
        view = inflater.inflate(R.layout.message_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.listview1);
        statusText = (TextView) view.findViewById(R.id.loading_txt);
        addButton = (Button) view.findViewById(R.id.add_notes_button);

        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());

        // Defaults to 1 when nothing is saved, so a first run sorts by date, newest first.
        sortBy = activity.prefs.getInt("notesSortingType", 1);
        savedSortBy = sortBy;

        // Created here, before onStart can start a load, since loadNotes, rename, delete and
        // restore all use it.
        store = new DbManager(activity);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cleared before every activity this fragment starts, here and in both open paths.
                activity.inForeground = false;
                final Intent intent = new Intent(activity, MessageEditActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        return view;
    }


    /**
     * Popup for one note, shown from a long press or a row's more button; the chosen item acts on
     * the note captured here.
     */
    private void showPopupMenu(final View anchorView, final Note note) {
        final PopupMenu popup = new PopupMenu(activity, anchorView);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_message, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                if (item.getItemId() == R.id.popup_m_open) {
                    activity.inForeground = false;
                    final Intent intent = new Intent(activity, MessageViewActivity.class);
                    intent.putExtra("notes", note);
                    startActivityForResult(intent, 0);
                } else if (item.getItemId() == R.id.popup_m_rename) {

                    final EditText text = new EditText(activity);
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    text.setText(note.getTitle());
                    // Puts the cursor after the current title so typing appends to it.
                    text.setSelection(note.getTitle().length());
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.rename))
                            .setView(text)
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    final String s = text.getText().toString();
                                    // Empty input, or only spaces, changes nothing.
                                    if (s.trim().length() != 0) {
                                        // The trimmed text is stored, so " Shopping " is saved as
                                        // "Shopping".
                                        store.updateNoteTitle(s.trim(), note.getId());
                                        // The list is not edited in place; a full reload shows the
                                        // new title in its sorted position.
                                        new LoadNotesTask().execute();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                } else if (item.getItemId() == R.id.popup_m_delete) {

                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                    builder.setTitle("Delete note");
                    builder.setMessage("Are you sure? you want to delete this note?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The row goes first, then the note's file in the app data dir;
                            // File.delete returns false rather than throwing when the file is
                            // absent, so the reload still runs.
                            store.deleteNote(note.getId());
                            new File(AppHelper.appDataDir + "/" + note.getFileName()).delete();
                            new LoadNotesTask().execute();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                // Reports every item as handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on the serial executor like the later reloads, so two loads never run at once.
        new LoadNotesTask().execute();
    }

    //Load all Notes from DB in background(async task)
    private class LoadNotesTask extends AsyncTask<Void, String, Void> {
        // Filled off the main thread; the adapter's list takes its rows in onLoaded.
        private final ArrayList<Note> loaded = new ArrayList<>();

        /**
         * A saved choice of 0 sorts by title ascending; any other value sorts by stored date
         * descending.
         */
        protected Void loadNotesInBackground(final Void... unused) {
            // Reads the confirmed choice when the task runs, not when it was created.
            if (savedSortBy == 0)
                loadNotes("title", loaded);
            else
                loadNotes("stored_date", loaded);
            return null;
        }

        /**
         * Runs on the main thread; refilling the same list object lets the adapter, which holds
         * that object, see the new rows.
         */
        protected void onLoaded(final Void unused) {
            super.onPostExecute(unused);
            notes.clear();
            notes.addAll(loaded);
            refreshList();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return loadNotesInBackground(params);
        }

        @Override
        protected void onPostExecute(final Void unused) {
            onLoaded(unused);
        }

        /**
         * Shows the loading text before the query starts; refreshList later hides it or replaces
         * it with the empty message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusText.setText("Loading...");
            statusText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Read the notes from the db into the given list
     *
     * @param sort_order column to sort by; titles ascending, others descending
     * @param loaded     the list to fill
     */
    private void loadNotes(String sort_order, ArrayList<Note> loaded) {
        // Opened for each load and closed once all rows are read.
        final SQLiteDatabase noteDbo = store.dbHelper.getReadableDatabase();
        // Cleared so the caller's list holds only this query's rows.
        loaded.clear();

        try {
            String query = "select * from notes_table";
            // Every column but title sorts descending: "stored_date" gives "select * from
            // notes_table order by stored_date desc", newest first, while "title" gives ascending
            // order.
            if (!sort_order.equals("title")) {
                query += " order by " + sort_order + " desc";
            } else {
                query += " order by " + sort_order;
            }

            final Cursor c = noteDbo.rawQuery(query, null);
            Logger.i("c.getCount() :: " + c.getCount());
            // Zero rows skips the loop and leaves the list empty, so refreshList shows "No item
            // found".
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {

                    final Note thisItem = new Note();
                    // With select *, these positions follow the notes_table column order: 0 id, 1
                    // file name, 2 title, 3 icon type, 4 stored date text, 5 message count.
                    thisItem.setId(c.getString(0));
                    thisItem.setFileName(c.getString(1));
                    thisItem.setTitle(c.getString(2));
                    thisItem.setIconType(c.getInt(3));
                    thisItem.setMessageCount(c.getInt(5));

                    //format the date time for preview
                    String dateAsString = c.getString(4);
                    // The stored text must match this pattern exactly; any other text throws
                    // ParseException, caught below, which ends the read.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date date = dateFormat.parse(dateAsString);
                    thisItem.setDate(date);

                    // Date and time in the device's default locale and style, stored as the
                    // preview text.
                    final DateFormat prettyDate = DateFormat.getDateTimeInstance();

                    thisItem.setPreview(prettyDate.format(date));

                    loaded.add(thisItem);

                } while (c.moveToNext());
            }
            c.close();
            noteDbo.close();

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes a new adapter on the first load, and also when the fragment's view was recreated,
     * since the new ListView has no adapter yet even though the old adapter field is set;
     * otherwise the existing adapter is pointed at the list and told to redraw.
     */
    private void refreshList() {
        if (adapter == null || listView.getAdapter() == null) {
            adapter = new NoteAdapter(activity, notes);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(notes);
            adapter.notifyDataSetChanged();
        }
        // An empty result replaces the list with a status message instead of leaving a blank
        // screen.
        if (notes.size() == 0) {
            statusText.setText("No item found");
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Imports saved notes only when NoteBackup reports the table empty, then reloads; a non-empty
     * table is left alone and only a toast is shown.
     */
    public void restoreBackup() {
        final boolean status = NoteBackup.isNoteTableEmpty(store);
        if (status) {
            Logger.i("Old files restored");
            NoteBackup.importNotes(AppHelper.appDataDir,store);
            new LoadNotesTask().execute();
        } else
            Toast.makeText(activity, "no item restored", Toast.LENGTH_SHORT).show();
    }

    /**
     * Item 0 is By Name and item 1 is By Date, the same values sortBy and savedSortBy use.
     */
    public void showSortDialog() {
        final CharSequence[] items = new CharSequence[]{"By Name", "By Date"};
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setTitle("Select to sort");
        // Preselects the last confirmed choice, and sortBy starts from it again. Tapping an item
        // only changes sortBy; nothing is saved until Sort is pressed.
        sortBy = savedSortBy;
        builder.setSingleChoiceItems(items, savedSortBy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {

                if (item == 0) {
                    sortBy = 0;
                } else {
                    sortBy = 1;
                }
            }
        });

        builder.setPositiveButton("Sort", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Pressing Sort saves and reloads even when the choice did not change; commit
                // writes the preference before returning, so the next onCreateView reads the new
                // value.
                if (sortBy == 0) {
                    savedSortBy = 0;
                    activity.prefs.edit().putInt("notesSortingType", 0).commit();
                    new LoadNotesTask().execute();
                } else {
                    savedSortBy = 1;
                    activity.prefs.edit().putInt("notesSortingType", 1).commit();
                    new LoadNotesTask().execute();
                }
            }
        });

        // Cancel leaves savedSortBy and the preference unchanged; a pending sortBy is reset the
        // next time the dialog opens.
        builder.setNegativeButton("Cancel", null);
        final android.app.AlertDialog alert = builder.create();

        alert.show();
    }


    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            activity.inForeground = false;
            // The position indexes into the adapter's current list, so the Note is the one drawn
            // in that row.
            final Note note = (Note) adapter.getItem(position);
            final Intent intent = new Intent(activity, MessageViewActivity.class);
            intent.putExtra("notes", note);
            startActivityForResult(intent, 0);
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            final Note note = (Note) adapter.getItem(position);
            showPopupMenu(view, note);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }


    /**
     * Keeps a reference to the list it is given, not a copy of its rows.
     */
    public class NoteAdapter extends BaseAdapter {
        private ArrayList<Note> items;
        private LayoutInflater infl;

        public NoteAdapter(final Activity context, final ArrayList<Note> items) {
            this.items = items;
            infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(final ArrayList<Note> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            ViewHolder holder;
            // Finds the row's views once and caches them in a ViewHolder on the row's tag;
            // recycled rows reuse the cached lookups.
            if (view == null) {
                holder = new ViewHolder();

                view = infl.inflate(R.layout.message_fragment_list_item, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon_img);
                holder.title = (TextView) view.findViewById(R.id.title_txt);
                holder.subtitle = (TextView) view.findViewById(R.id.sub_title_txt);
                holder.moreButton = (ImageView) view.findViewById(R.id.more_button);

                holder.title.setTypeface(FontUtils.getCondensedFont());
                holder.subtitle.setTypeface(FontUtils.getCondensedFont());
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Note note = items.get(position);
            holder.icon.setImageResource(AppHelper.getAvatarResource(note.getIconType()));
            holder.title.setText(note.getTitle());
            // Uses a relative date from DateUtils, not the preview string stored during loading.
            holder.subtitle.setText(DateUtils.formatRelativeDate(note.getDate()));
            // Reset on every bind, so a recycled row opens the popup for the note it now shows,
            // not the one it showed before.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showPopupMenu(v, note);
                }
            });

            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView subtitle;
            ImageView moreButton;
        }

    }
}
