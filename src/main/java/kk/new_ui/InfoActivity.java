/*
 * Shows an info screen: a list header with version, contact text and share and social buttons,
 * above a list of suggested apps. LoadItemsTask loads that list off the main thread and
 * ItemAdapter draws it. Buttons and rows open the share sheet, external pages, store listings or
 * the rating flow through RatingHelper. onStart sets expectingResult to true and every in-app
 * navigation clears it first, so onPause can tell a deliberate exit from the user leaving some
 * other way. In that case the screen finishes with result code 1234, and a child that returns 1234
 * is forwarded the same way.
 */
package kk.new_ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import inno.messagelocker.R;

import java.util.ArrayList;

import app.utils.FontUtils;
import app.utils.SuggestionRepository;
import kk.common.RatingHelper;
import kk.security.SuggestionItem;

public class InfoActivity extends BaseLockActivity {

    private ListView listView;

    /**
     * Null until LoadItemsTask finishes; showItems swaps a null result for an empty list before
     * creating the adapter that reads this field directly.
     */
    private ArrayList<SuggestionItem> items;

    private TextView  titleText;
    private TextView noFilesText;
    private TextView moreAppsText1;
    private TextView moreAppsText2;
    /**
     * Created only in showItems after loading; ItemClickListener depends on it being set.
     */
    private ItemAdapter adapter;
    private TextView noInternetText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that finished with 1234 closes this one as well, passing the same code on
        // to this screen's caller.
        if (resultCode ==  1234) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        titleText = (TextView) findViewById(R.id.topbar_title);
        titleText.setTypeface(FontUtils.getRegularFont());
        setupActionBar(getSupportActionBar());
        titleText.setText(getString(R.string.info));

        listView = (ListView) findViewById(R.id.other_notify_listview);
        noFilesText = (TextView) findViewById(R.id.imgNoFiles);
        noInternetText = (TextView) findViewById(R.id.noInternetConnection);


        listView.setOnItemClickListener(new ItemClickListener());
        // Results arrive through onPostExecute on the main thread only after onCreate returns, so
        // the header added below is always in place before setAdapter runs.
        new LoadItemsTask().execute();

        //---inflate the header---//
        LinearLayout header = (LinearLayout) LinearLayout.inflate(this, R.layout.info_activity_header, null);
        Button shareButton = (Button) header.findViewById(R.id.share_but);
        Button fbButton = (Button) header.findViewById(R.id.facebook_but);
        Button twitterButton = (Button) header.findViewById(R.id.twitter_but);
        TextView versionTxt = (TextView) header.findViewById(R.id.version_txt);
        TextView titleTxt = (TextView) header.findViewById(R.id.title_txt);
        TextView writeUsTxt = (TextView) header.findViewById(R.id.writeus_txt);
        TextView emailTxt = (TextView) header.findViewById(R.id.email_txt);
        moreAppsText1 = (TextView) header.findViewById(R.id.more_apps_text1);
        moreAppsText2 = (TextView) header.findViewById(R.id.more_apps_text2);
        // The more-apps captions stay hidden unless loading returns a non-null list.
        moreAppsText1.setVisibility(View.GONE);
        moreAppsText2.setVisibility(View.GONE);
        titleTxt.setTypeface(FontUtils.getCondensedFont());
        versionTxt.setTypeface(FontUtils.getCondensedFont());
        writeUsTxt.setTypeface(FontUtils.getCondensedFont());
        emailTxt.setTypeface(FontUtils.getCondensedFont());
        moreAppsText1.setTypeface(FontUtils.getCondensedFont());
        moreAppsText2.setTypeface(FontUtils.getCondensedFont());

        // Passing false makes the header unselectable so it never reaches ItemClickListener, but
        // it still shifts every row position by one.
        listView.addHeaderView(header, null, false);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so that the onPause caused by leaving for the share sheet does not
                // finish this screen with 1234; the social buttons do the same.
                expectingResult = false;
                RatingHelper.shareApp(InfoActivity.this, getString(R.string.share_app_msg));
            }
        });
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expectingResult = false;
                RatingHelper.openFacebookPage(InfoActivity.this, "https://www.facebook.com/exampledeveloper");
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                expectingResult = false;
                RatingHelper.openTwitterPage(InfoActivity.this, "https://twitter.com/exampledeveloper");
            }
        });
    }


    /**
     * Maps a tapped row to its SuggestionItem. An item with an empty description starts the rating
     * flow for this app; any other item opens its store link.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // position is shifted by one because of the list header
            SuggestionItem item = (SuggestionItem) adapter.getItem(position -1);
            if (TextUtils.isEmpty(item.getDescription())) {
                expectingResult = false;
                RatingHelper.rateApp(InfoActivity.this);
                return;
            }
            expectingResult = false;
            RatingHelper.openStoreLink(InfoActivity.this, item.getAppLink());
        }

    }

    /**
     * Binds items to rows using the view-holder pattern. A recycled row reuses the holder kept in
     * its tag, so findViewById and font setup run only when a row is first inflated.
     */
    private class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ItemAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; ItemClickListener ignores the id argument.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {

                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.info_activity_items, null);
                viewHolder.layer = (RelativeLayout) view.findViewById(R.id.secondLayer);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageview1);
                viewHolder.titleView = (TextView) view.findViewById(R.id.title1);
                viewHolder.subtitleView = (TextView) view.findViewById(R.id.subtitle1);
                viewHolder.freeButton = (TextView) view.findViewById(R.id.free_button);

                viewHolder.titleView.setTypeface(FontUtils.getCondensedFont());
                viewHolder.subtitleView.setTypeface(FontUtils.getCondensedFont());
                viewHolder.freeButton.setTypeface(FontUtils.getCondensedFont());

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            SuggestionItem item = items.get(i);
            viewHolder.titleView.setText(item.getTitle());
            viewHolder.titleView.setSelected(true);
            viewHolder.subtitleView.setText(item.getDescription());
            viewHolder.layer.setVisibility(View.VISIBLE);
            // Rows without an icon URL show the launcher icon directly. Otherwise Glide loads the
            // URL into the view and shows the launcher icon until the image arrives.
            if (TextUtils.isEmpty(item.getIconUrl())) {
                viewHolder.imageView.setImageResource(R.mipmap.ic_launcher);
            } else {
                Glide.with(InfoActivity.this).load(item.getIconUrl()).placeholder(R.mipmap.ic_launcher).into(viewHolder.imageView);
            }

            return view;
        }

        private class ViewHolder {
            RelativeLayout layer;
            ImageView imageView;
            TextView titleView;
            TextView subtitleView;
            TextView freeButton;
        }

    }

    /**
     * doInBackground and onPostExecute only delegate to loadItems and showItems. This keeps the
     * repository call off the main thread and all view changes on it.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        protected Void loadItems(Void... voids) {
            items = SuggestionRepository.loadSuggestions(InfoActivity.this);
            return null;
        }

        protected void showItems(Void avoid) {
            super.onPostExecute(avoid);

            if (items == null) {
                items = new ArrayList<SuggestionItem>();
                moreAppsText1.setVisibility(View.GONE);
                moreAppsText2.setVisibility(View.GONE);
            } else {
                moreAppsText1.setVisibility(View.VISIBLE);
                moreAppsText2.setVisibility(View.VISIBLE);
                // drop hidden entries and the entry for this app itself
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).isHidden()) {
                        items.remove(i);
                        continue;
                    }
                    // Any link containing this app's package name as a substring is dropped, so
                    // the list never suggests the app itself. Iterating from the end keeps
                    // remove(i) from shifting indices not yet visited.
                    if (items.get(i).getAppLink().contains(getPackageName())) {
                        items.remove(i);
                    }
                }
            }

            adapter = new ItemAdapter();
            listView.setAdapter(adapter);
            // The no-files text is hidden even when filtering has left the list empty.
            noFilesText.setVisibility(View.GONE);


        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadItems(voids);
        }

        @Override
        protected void onPostExecute(Void avoid) {
            showItems(avoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation clears the flag first, so the screen finishes without setting the
                // 1234 result.
                expectingResult = false;
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving the screen without an in-app navigation closes it and reports back
        if (expectingResult) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
        // Re-armed after every pause, so after one deliberate navigation the next pause again
        // counts as leaving the screen.
        expectingResult = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        expectingResult = true;
    }
}
