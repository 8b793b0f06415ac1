/*
 * Lists the device's launcher apps and lets the user tap rows to mark which are selected, saving
 * the choice in preferences as ';'-separated package-name strings. onCreate starts LoadAppsTask,
 * which reads the installed launcher activities off the UI thread, marks each one found in the
 * saved list, sorts by name and builds displayList with two header rows; onPostExecute hands that
 * list to showApps. Typing in the SearchView goes through search, which waits 500 ms before a
 * SearchRunnable filters displayList, and an empty query rebuilds the full list. ItemClickListener
 * updates the tapped SecurityInfo, its icon, both preference strings and AppLockManager. The
 * expectingResult flag, set across onStart, onResume and onPause, makes leaving the screen finish
 * it with result 1234.
 */
package kk.applocker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;
import kk.new_ui.BaseLockActivity;
import kk.security.SecurityInfo;
import app.utils.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddApplicationActivity extends BaseLockActivity {
	/**
	 * Preference key for the selected packages, stored as ";com.a;com.b". REMOVED_IDS_KEY holds
	 * packages deselected here, each followed by ';', as in "com.a;com.b;".
	 */
	private static final String SELECTED_IDS_KEY = "SelectedMsgApps";
	private static final String REMOVED_IDS_KEY = "RemovedMsgApps";

	private ListView appList;
	/**
	 * True while a non-empty query is active. SearchRunnable reads it when it runs, so a delayed
	 * search that fires after the query was cleared shows the full list again.
	 */
	private boolean filtering = false;
	private MenuItem searchMenuItem;
	private AppListAdapter adapter = null;
	private Handler handler = new Handler();
	/**
	 * The last scheduled search, kept so that a newer keystroke can cancel it before it runs.
	 */
	private SearchRunnable pendingSearch;
	/**
	 * allApps holds the name-sorted apps, displayList adds the two header rows, and filteredList
	 * is cleared and reused by each search.
	 */
	private ArrayList<SecurityInfo> allApps = new ArrayList<SecurityInfo>();
	private ArrayList<SecurityInfo> displayList = new ArrayList<SecurityInfo>();
	private ArrayList<SecurityInfo> filteredList = new ArrayList<>();
	private AdView adView;
	private boolean ignoreNextResume = false;

	/**
	 * Collections.sort is stable, so the selected-first sort keeps the name order inside each
	 * group. Example: allApps [A selected, B, C selected] sorts to A, C, B; the first unselected
	 * index is 2, so "All apps" goes in at 2 and "Selected apps" at 0, giving Selected, A, C, All,
	 * B. With nothing selected, both headers end up at the top with no rows between them.
	 */
	private void buildDisplayList() {

		displayList.clear();
		for (SecurityInfo s : allApps) {
			displayList.add(s);
		}
		Collections.sort(displayList, new SelectedFirstComparator());
		int index = 0;
		// find the first unselected item
		for (; index < displayList.size(); index++) {
			if (!displayList.get(index).isLocked()) {
				break;
			}
		}
		// handle lists with all selected items
		if (index == displayList.size()) {
			// When every app is selected, the "All apps" header goes to index 0 and then sits
			// right under "Selected apps", above all the rows.
			index = 0;
		}
		// add header items in the correct places in the list.
		SecurityInfo headerItem = new SecurityInfo();
		headerItem.setHeader(getString(R.string.all_apps));
		displayList.add(index, headerItem);
		SecurityInfo header2Item = new SecurityInfo();
		header2Item.setHeader(getString(R.string.selected_apps));
		displayList.add(0, header2Item);
	}

	/**
	 * The adapter keeps a reference to the list rather than a copy, so the first call creates it
	 * and later calls only swap the list and refresh.
	 */
	private void showApps(ArrayList<SecurityInfo> itemsToShow) {

		if ((adapter == null) && (appList.getAdapter() == null)) {
			adapter = new AppListAdapter(this, itemsToShow);
			appList.setAdapter(adapter);
		} else {
			adapter.setItems(itemsToShow);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Debounce example: typing "a" then "ab" quickly posts "a", cancels it and posts "ab", so only
	 * "ab" is filtered, 500 ms after the last keystroke. An empty query rebuilds at once, which
	 * re-sorts so apps toggled while filtering move to their section.
	 */
	public void search(String query) {
		if (!TextUtils.isEmpty(query)) {
			filtering = true;
			if (pendingSearch != null) {
				handler.removeCallbacks(pendingSearch);
			}
			pendingSearch = new SearchRunnable(query);
			handler.postDelayed(pendingSearch, 500);
		} else {
			filtering = false;
			buildDisplayList();
			showApps(displayList);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_application_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setupActionBar(getSupportActionBar());
		appList = (ListView) findViewById(R.id.gridView);
		appList.setOnItemClickListener(new ItemClickListener());
		setTitle(getString(R.string.add_applications));
		adView = (AdView) findViewById(R.id.adView);
		AdManager.loadBannerAd(adView, this);
		ignoreNextResume = AdManager.showInterstitialAd(prefs, false);
		// Started after appList is assigned, because onPostExecute passes the result to showApps,
		// which sets the adapter on appList.
		new LoadAppsTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_application_activity_menu, menu);

		final SearchView searchView = new SearchView(getSupportActionBar()
				.getThemedContext());
		searchView.setQueryHint("");

		searchMenuItem = menu.add(0, 0, 1, "Search");
		searchMenuItem = MenuItemCompat.setActionView(searchMenuItem, searchView);
		searchMenuItem.setIcon(R.drawable.search);

		// With COLLAPSE_ACTION_VIEW, collapsing the search box takes focus from it, and the focus
		// listener below then restores the full list.
		MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus ends filtering and goes through search(""), which rebuilds and
				// shows the full list.
				if (!hasFocus) {
					filtering = false;
					search("");
				}
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard and shows the progress spinner for one
				// second. Filtering comes from onQueryTextChange, and returning false lets
				// SearchView handle the submit itself.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				setSupportProgressBarIndeterminateVisibility(true);
				new Handler().postDelayed(new Runnable() {

					public void run() {
						setSupportProgressBarIndeterminateVisibility(false);
					}
				}, 1000);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke goes through search, so only the last query in a 500 ms burst is
				// applied.
				search(newText);
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			expectingResult = false;
			onBackPressed();
			break;
		// Done and Up both leave through onBackPressed, without result 1234, so the caller stays
		// open. Selections are already saved on each tap.
		case R.id.action_done:
			expectingResult = false;
			onBackPressed();
			break;

		default:
			// Other items are passed to super, but this method still returns true for every item.
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen while this flag is set returns result 1234 and closes the activity.
		// The pause caused by a shown interstitial is exempt for one cycle: onResume clears the
		// flag when ignoreNextResume is true, and this method sets it back afterwards.
		if (expectingResult) {
			setResult(1234, new Intent());
			finish();
		}
		expectingResult = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ignoreNextResume holds whether showInterstitialAd reported showing an ad in onCreate, so
		// the first pause after that does not finish the activity.
		expectingResult = !ignoreNextResume;
		ignoreNextResume = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onResume runs after this and sets the final value of expectingResult for the visible
		// period.
		expectingResult = true;
	}

	/**
	 * Rows include header entries, which have a non-empty header. getItemId returns 0 for every
	 * row, so row ids are not used.
	 */
	private class AppListAdapter extends BaseAdapter {
		private ArrayList<SecurityInfo> items;
		private LayoutInflater inflater;

		public AppListAdapter(Context context, ArrayList<SecurityInfo> itemList) {
			items = itemList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public void setItems(ArrayList<SecurityInfo> itemList) {
			items = itemList;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int index, View recycleView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row view is inflated only when none is recycled, and its subviews are cached in
			// the tag. Each row layout holds both a header section and a content section, and
			// getView shows one and hides the other, so any recycled view fits either kind of row.
			if (recycleView == null) {
				viewHolder = new ViewHolder();
				recycleView = inflater.inflate(R.layout.add_application_activity_item, null);
				viewHolder.headerLayout = (RelativeLayout) recycleView
						.findViewById(R.id.headerTitle);
				viewHolder.headerText = (TextView) recycleView.findViewById(R.id.header_title_txt);
				viewHolder.contentLayout = (RelativeLayout) recycleView
						.findViewById(R.id.listContent);
				viewHolder.iconView = (ImageView) recycleView.findViewById(R.id.icon_img);
				viewHolder.lockView = (ImageView) recycleView.findViewById(R.id.lock_img);
				viewHolder.titleView = (TextView) recycleView.findViewById(R.id.title_txt);
				viewHolder.systemLabel = (TextView) recycleView.findViewById(R.id.system_app_txt);
				recycleView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) recycleView.getTag();
			}
			SecurityInfo curEntry = items.get(index);

			// An empty header marks an app row. Header rows show only their text.
			if (TextUtils.isEmpty(curEntry.getHeader())) {
				viewHolder.headerLayout.setVisibility(View.GONE);
				viewHolder.contentLayout.setVisibility(View.VISIBLE);
				// Icons are requested by package name.
				MyApplication.picasso.load("app-icon:" + curEntry.getPackageName())
						.placeholder(R.drawable.loading_placeholder)
						.error(R.drawable.server_placeholder).into(viewHolder.iconView);
				viewHolder.titleView.setText(curEntry.getLabel());
				viewHolder.titleView.setSelected(true);
				if (curEntry.isSystemApp()) {
					viewHolder.systemLabel.setText(getString(R.string.system_app));
				} else {
					viewHolder.systemLabel.setText(getString(R.string.user_app));
				}
				// The check image is set on each bind, so a recycled view never keeps the state of
				// its previous row.
				if (curEntry.isLocked()) {
					viewHolder.lockView.setImageResource(R.drawable.select_active);
				} else {
					viewHolder.lockView.setImageResource(R.drawable.select_normal);
				}
			} else {
				viewHolder.headerLayout.setVisibility(View.VISIBLE);
				viewHolder.contentLayout.setVisibility(View.GONE);
				viewHolder.headerText.setText(curEntry.getHeader());
			}

			return recycleView;
		}

		private class ViewHolder {
			RelativeLayout headerLayout, contentLayout;
			TextView headerText, titleView, systemLabel;
			ImageView iconView, lockView;
		}
	}

	/**
	 * Orders by label, ignoring case. LoadAppsTask applies it before buildDisplayList, whose
	 * stable sort keeps this order inside each group.
	 */
	private class NameComparator implements Comparator {
		public int compareNames(SecurityInfo lhs, SecurityInfo rhs) {
			return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
		}

		public int compare(Object lhs, Object rhs) {
			return compareNames((SecurityInfo) lhs, (SecurityInfo) rhs);
		}
	}

	/**
	 * Runs on the main thread through handler. The query is lowercased once and matched as a
	 * substring of each lowercased label, so "Mes" matches "Messages". The result keeps
	 * displayList's order, selected apps first.
	 */
	private class SearchRunnable implements Runnable {
		private String query;

		public SearchRunnable(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			filteredList.clear();
			query = query.toLowerCase();
			for (SecurityInfo app : displayList) {
				String appName = app.getLabel();
				if (appName.toLowerCase().contains(query)) {
					filteredList.add(app);
				}
			}
			if (filtering) {
				showApps(filteredList);
			} else {
				buildDisplayList();
				showApps(displayList);
			}
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
			// Reads the row from the activity's adapter, so the position indexes whichever list is
			// shown, filtered or full.
			SecurityInfo appInfo = (SecurityInfo) AddApplicationActivity.this.adapter
					.getItem(position);
			// header rows are not apps and cannot be toggled
			if (!TextUtils.isEmpty(appInfo.getHeader())) {
				return;
			}
			// Only the tapped row's image is updated here. The row stays in its place until the
			// list is rebuilt, for example by clearing the search.
			ImageView lockView = (ImageView) parent.findViewById(R.id.lock_img);
			// toggle the selection state of the tapped app
			if (appInfo.isLocked()) {
				appInfo.setLocked(false);
				lockView.setImageResource(R.drawable.select_normal);
				String selectedIds = prefs.getString(SELECTED_IDS_KEY, "");
				// Removal strips the whole ";name" entry, never a part of a longer name: a ';' is
				// put after the last entry for the match and taken off again.
				selectedIds = (selectedIds + ";")
						.replace(";" + appInfo.getPackageName() + ";", ";");
				// Dropping the last character removes the ';' added above. Removing com.a from
				// ";com.a;com.b": ";com.a;com.b;" becomes ";com.b;", then ";com.b". An empty
				// string stays empty.
				selectedIds = selectedIds.substring(0, selectedIds
						.length() - 1);
				prefs.edit().putString(SELECTED_IDS_KEY, selectedIds).commit();
				String removedApps = prefs.getString(REMOVED_IDS_KEY, "");
				// The package is added, with a trailing ';', only if containsPackage does not
				// already report it in the removed list.
				if (!AppLockManager.containsPackage(removedApps, appInfo.getPackageName())) {
					removedApps += appInfo.getPackageName() + ';';
				}
				prefs.edit().putString(REMOVED_IDS_KEY, removedApps)
						.commit();
				// Only deselecting calls AppLockManager here. Selecting updates the preferences
				// alone.
				AppLockManager.getInstance(AddApplicationActivity.this).removeApplication(appInfo.getPackageName());
			} else {
				appInfo.setLocked(true);
				lockView.setImageResource(R.drawable.select_active);
				String selectedApps = prefs.getString(SELECTED_IDS_KEY, "");
				// The stored value is a ';'-joined list of package names, each added with a
				// leading ';'. Adding to "" gives ";com.a", then ";com.a;com.b". Only a whole entry
				// counts as already there.
				if (!AppLockManager.containsPackage(selectedApps, appInfo.getPackageName())) {
					selectedApps += ";" + appInfo.getPackageName();
				}
				prefs.edit().putString(SELECTED_IDS_KEY, selectedApps).commit();
				String removed = prefs.getString(REMOVED_IDS_KEY, "");
				// The newly selected package is passed through removePackage against the removed
				// list before that list is saved.
				removed = AppLockManager.removePackage(removed, appInfo.getPackageName());
				prefs.edit().putString(REMOVED_IDS_KEY, removed).commit();
			}

		}
	}

	/**
	 * Returns 0 for two apps in the same state, so the stable sort in buildDisplayList keeps their
	 * name order.
	 */
	private class SelectedFirstComparator implements Comparator {
		public int compareSelectedFirst(SecurityInfo a, SecurityInfo b) {
			int retval = 0;

			boolean selectedA = a.isLocked();
			boolean selectedB = b.isLocked();

			if (selectedA && !selectedB) {
				retval = -1;
			} else if (!selectedA && selectedB) {
				retval = 1;
			}

			return retval;
		}

		public int compare(Object lhs, Object rhs) {
			return compareSelectedFirst((SecurityInfo) lhs, (SecurityInfo) rhs);
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
	 * allApps and displayList are filled in the background and shown only after the task ends.
	 */
	private class LoadAppsTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allApps.clear();
			progressDialog = ProgressDialog.show(AddApplicationActivity.this,
					"", getString(R.string.loading));
		}

		private boolean isSystemApp(ApplicationInfo applicationInfo) {
			return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		}

		/**
		 * Gets details of installed apps
		 */
		@Override
		protected Integer doInBackground(Integer... arg0) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(mainIntent, 0);
			// The leading ';' yields an empty first element: ";com.a;com.b" splits to ["",
			// "com.a", "com.b"], and "" splits to [""]. A package name is never empty, so those
			// elements never match.
			String savedApps = prefs.getString(SELECTED_IDS_KEY, "");
			String[] savedAppsArray = savedApps.split(";");
			int listLength = savedAppsArray.length;
			Logger.i("list :: " + listLength);
			PackageManager packageManager = getPackageManager();
			int numApps = list.size();
			String applicationPackageName;
			ResolveInfo info;
			Boolean selected;
			SecurityInfo appInfo;
			for (int index1 = 0; index1 < numApps; index1++) {
				info = list.get(index1);
				// Apps whose package is inno.messagelocker are left out of the list.
				if (info.activityInfo.packageName.equals("inno.messagelocker")) {
					continue;
				}
				selected = false;
				// A linear scan of the saved names, so the work grows with apps times saved
				// entries.
				for (int index2 = 0; index2 < listLength; index2++) {
					applicationPackageName = info.activityInfo.packageName;
					if (applicationPackageName.equals(savedAppsArray[index2])) {
						selected = true;
						break;
					}
				}
				// In this class, locked means selected.
				appInfo = new SecurityInfo();
				appInfo.setLocked(selected);
				appInfo.setLabel(info.activityInfo.loadLabel(
						packageManager).toString());
				appInfo.setClassName(info.activityInfo.name);
				appInfo.setPackageName(info.activityInfo.packageName);
				// If the package lookup throws, setSystemApp is not called and the app is still
				// added.
				try {
					boolean systemApp = isSystemApp(packageManager
							.getApplicationInfo(info.activityInfo.packageName, 0));
					appInfo.setSystemApp(systemApp);
				} catch (PackageManager.NameNotFoundException e) {
				}
				allApps.add(appInfo);
			}
			Collections.sort(allApps, new NameComparator());
			buildDisplayList();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			showApps(displayList);
			// Dismissed only while still showing, since the dialog may already be gone when the
			// task ends.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
}
