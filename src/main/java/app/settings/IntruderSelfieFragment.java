/*
 * Lists the photos saved in the intruder folder under AppHelper.appDataDir, newest first, each
 * with its capture time and a delete button, and shows one photo full screen when it is tapped.
 * loadIntruderPhotos rebuilds intruderItems from the directory, and refreshList pushes that list
 * to the IntruderAdapter, creating the adapter on first use. Deletes go through the same path, so
 * the list reflects what is left on disk. The public visible and showingFullImage flags record
 * whether the view is up and whether the full image is showing, and showList switches back from
 * the full image to the list. A banner ad and a one-time count of new photos sit above the list.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kk.helper.AppHelper;
import app.utils.AdManager;

public class IntruderSelfieFragment extends Fragment {

    private IndividualSettingActivity activity;

    private ArrayList<IntruderItem> intruderItems = new ArrayList<>();

    private ListView listView;
    private ImageView fullImageView;
    private LinearLayout hintsContainer;
    private TextView newCountText;

    private IntruderAdapter intruderAdapter;

    public boolean visible;
    public boolean showingFullImage;
    private SimpleDateFormat dateFormat;
    private AdView adView;

    /**
     * One row: the file's path and its last-modified time, already formatted for display.
     */
    private class IntruderItem {
        String path;
        String time;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    private void loadIntruderPhotos() {

        // Cleared first so a reload after a delete replaces the rows rather than appending to
        // them. A missing or empty folder leaves the list empty.
        intruderItems.clear();

        File intruderDir = new File(AppHelper.appDataDir + "/intruder");
        if (intruderDir.exists()) {

            // listFiles returns null if the folder cannot be read; the check below treats that
            // like an empty folder.
            final File[] children = intruderDir.listFiles();

            if (children != null && children.length > 0) {

                // newest first
                Arrays.sort(children, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }

                    private int compareFiles(File left, File right) {
                        // The arguments are swapped to sort in descending order. A file modified
                        // at 200 compared with one modified at 100 gives 1, so the newer file
                        // comes first.
                        return Long.valueOf(right.lastModified()).compareTo(Long.valueOf(left.lastModified()));
                    }
                });

                for (File child : children) {
                    IntruderItem item = new IntruderItem();
                    item.setPath(child.toString());
                    // Needs dateFormat, which onCreateView creates before its first refreshList
                    // call.
                    item.setTime(dateFormat.format(new Date(child.lastModified())));
                    intruderItems.add(item);
                    Logger.i("ff.toString() :: " + child.toString());
                }
            }

        }

    }

    private void refreshList() {
        loadIntruderPhotos();
        // The adapter reads intruderItems directly, so after the first call only a change notice
        // is needed.
        if (intruderAdapter == null) {
            intruderAdapter = new IntruderAdapter(activity);
            listView.setAdapter(intruderAdapter);
        } else {
            intruderAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visible = true;
        View rootView = inflater.inflate(R.layout.settings_intruder_selfi_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview1);
        fullImageView = (ImageView) rootView.findViewById(R.id.fullimage1);
        hintsContainer = (LinearLayout) rootView.findViewById(R.id.hints_container);
        newCountText = (TextView) rootView.findViewById(R.id.new_intruder_count_text);

        activity = (IndividualSettingActivity) getActivity();

        // The pending count is shown once and then reset to 0, so the hint appears only on the
        // first open after new photos arrive.
        if (activity.prefs.getInt("new_intruder_count", 0) >= 1) {
            hintsContainer.setVisibility(View.VISIBLE);
            newCountText.setText(String.format(getString(R.string.new_intruder_selfies_captured), activity.prefs.getInt("new_intruder_count", 0)));
            activity.prefs.edit().putInt("new_intruder_count", 0).commit();
        } else {
            hintsContainer.setVisibility(View.GONE);
        }

        adView = (AdView) rootView.findViewById(R.id.adView);
        AdManager.loadBannerAd(adView, activity);

        // Must be set before refreshList below, because loading the photos formats their times
        // with it.
        dateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a");

        refreshList();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // visible is true from view creation until the fragment stops.
        visible = false;
    }

    private class IntruderAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int imageWidth;

        public IntruderAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getCount() {
            return intruderItems.size();
        }

        @Override
        public Object getItem(int position) {
            return intruderItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable as a list item. Taps are handled only by the photo and delete
            // views inside each row.
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder holder;
            // Rows are recycled: the layout is inflated and its views are looked up once, then
            // reused through the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.settings_intruder_selfi_fragment_items, null);

                holder.photo = (ImageView) view.findViewById(R.id.imagechild1);
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.deleteButton = (ImageView) view.findViewById(R.id.intruder_delete);
                // Each photo is made as wide as the screen in pixels.
                holder.photo.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels;

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final IntruderItem item = intruderItems.get(position);
            holder.timeText.setText(item.getTime());

            Glide.with(IntruderSelfieFragment.this).load(item.getPath())
                    .centerCrop()
                    .placeholder(R.drawable.no_items_placeholder).into(holder.photo);

            // Listeners are set on every bind so they capture the item now in this row, not the
            // one the recycled view showed before.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the list and the hint, then loads the full-size file into the overlay
                    // image. showList undoes this but leaves the hint hidden.
                    showingFullImage = true;
                    listView.setVisibility(View.GONE);
                    hintsContainer.setVisibility(View.GONE);
                    fullImageView.setVisibility(View.VISIBLE);
                    Glide.with(IntruderSelfieFragment.this).load(item.getPath())
                            .into(fullImageView);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the delete, the list is rebuilt from the folder, so it shows whatever
                    // files remain.
                    File file = new File(item.getPath());
                    file.delete();
                    refreshList();
                }
            });

            return view;
        }

        private class ViewHolder {
            ImageView photo;
            TextView timeText;
            ImageView deleteButton;
        }
    }

    public void showList() {
        showingFullImage = false;
        fullImageView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
