/*
 * Shows the launcher apps in two RecyclerViews: a vertical list of apps that are not locked and a
 * four-column grid of locked ones. Tapping an app moves it from one view to the other. On each
 * onStart a LoadAppsTask sets up the views on the main thread and then queries launcher activities
 * in the background. It keeps only packages from a fixed default set or from the stored selection,
 * marks those found in AppLockManager's saved lock list, and splits them into the two lists. The
 * adapters hold the fragment's own installedApps and protectedApps lists, so onPostExecute refills
 * those lists in place. Every toggle rewrites the lock list through saveProtectedApps, which
 * builds it from protectedApps.
 */
package kk.applocker;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.utils.FontUtils;
import kk.helper.SpacingItemDecoration;
import kk.security.SecurityInfo;

public class AppListFragment extends Fragment
{
	/**
	 * Set in onCreateView and used for its prefs, its inForeground flag and as the Context for
	 * AppLockManager and the layout managers.
	 */
	private ApplicationListActivity activity;
	private RecyclerView listView;
	private TextView loadingText;
	private TextView listTitle;
	private RecyclerView gridView;
	private Button addAppsButton;
	private ListAdapter listAdapter=null;
	private GridAdapter gridAdapter=null;
	/**
	 * Backs ListAdapter once showListItems has run; holds the unlocked apps.
	 */
	private ArrayList<SecurityInfo> installedApps = new ArrayList<SecurityInfo>();
	/**
	 * Backs GridAdapter and is the only source saveProtectedApps reads, so its locked items are
	 * what gets persisted.
	 */
	private ArrayList<SecurityInfo> protectedApps = new ArrayList<SecurityInfo>();
	/**
	 * Filled by fillDefaultMessagingApps in initViews and read by LoadAppsTask.isUnprotected in
	 * the background.
	 */
	private ArrayList<String> protectedPackages = new ArrayList<String>();
	/**
	 * Runs the 400 ms delayed grid inserts from GridAdapter.insertItem.
	 */
	private Handler handler = new Handler();
	private View rootView;
	/**
	 * Side length in pixels of each square grid cell, set in initViews before any grid holder is
	 * created.
	 */
	private int gridItemSize;
	private DisplayMetrics metrics;

	/**
	 * Runs from LoadAppsTask.onPreExecute on every start, so views and layout managers are looked
	 * up and set again each time the fragment starts.
	 */
	private void initViews()
	{
		listView = (RecyclerView) rootView.findViewById(R.id.recycler_listview);
		gridView = (RecyclerView) rootView.findViewById(R.id.recycler_gridview);
		
		gridView.setItemAnimator(new BubbleItemAnimator());
		addAppsButton = (Button) rootView.findViewById(R.id.add_apps_button);
		loadingText = (TextView) rootView.findViewById(R.id.loading_txt);
		listTitle = (TextView) rootView.findViewById(R.id.list_title);
		listTitle.setTypeface(FontUtils.getCondensedFont());

		listView.setLayoutManager(new LinearLayoutManager(activity));
		gridView.setLayoutManager(new GridLayoutManager(activity, 4));

		SpacingItemDecoration itemDecoration = new SpacingItemDecoration(4, 5, false);
		// initViews runs on every start; the grid keeps the decoration it got the first time.
		if (gridView.getItemDecorationCount() == 0)
			gridView.addItemDecoration(itemDecoration);
		listView.setNestedScrollingEnabled(false);
		gridView.setNestedScrollingEnabled(false);

		addAppsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					activity.inForeground = false;
					Intent intent= new Intent(activity, AddApplicationActivity.class);
					startActivityForResult(intent, 0);
				}
			});

		// On a first run protectedApps is still empty here, so the saved list becomes exactly
		// "com.android.packageinstaller;com.android.settings;". This happens before doInBackground
		// reads the lock list, so those two packages load as locked.
		if (activity.prefs.getBoolean("isFirstTime", true))
		{
			saveProtectedApps(true);
			activity.prefs.edit().putBoolean("isFirstTime", false).commit();
		}
		// Must be filled before the background step, whose isUnprotected check reads
		// protectedPackages.
		AppLockManager.getInstance(activity).fillDefaultMessagingApps(protectedPackages);

		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Five cells' worth of width for a four-column grid, leaving room for spacing; for
		// example, 1080 px wide gives 216 px cells.
		gridItemSize = (metrics.widthPixels/5);
	}

	/**
	 * The first call wraps data in a new adapter. Later calls only notify, because data is the
	 * same installedApps object that onPostExecute refilled in place.
	 */
	private void showListItems(ArrayList<SecurityInfo> data)
	{
		Logger.i("loadItemsToListview :: " + data.size());
		if (listAdapter == null && listView.getAdapter() == null)
		{
			listAdapter = new ListAdapter(data);
			listView.setAdapter(listAdapter);
		}
		else
		{
			listAdapter.notifyDataSetChanged();
		}
	}

	// Moves Settings to the top of the list and prepends the package installer entry
	private void addInstallerItem(ArrayList<SecurityInfo> apps)
	{
		// True only when the exact installer package string is an entry of the saved lock list.
		boolean installerLocked = false;
		String[] applicationList = AppLockManager.getInstance(activity).getApplicationList();
		for (String string : applicationList)
		{
			if ("com.android.packageinstaller".equals(string))
			{
				installerLocked = true;
				break;
			}
		}
		SecurityInfo installerItem = new SecurityInfo();
		try
		{
			// If the package is not found, the stack trace is printed and installerItem keeps the
			// fields SecurityInfo starts with.
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo("com.android.packageinstaller", 0);
			installerItem.setSystemApp(true);
			installerItem.setLocked(installerLocked);
			installerItem.setLabel("App install/uninstall");
			// ApplicationInfo.name is the package's Application class, which is null when none is
			// declared; a fixed text is then used.
			if (appInfo.name == null)
				installerItem.setClassName("Install Uninstall");
			else 
				installerItem.setClassName(appInfo.name);
			installerItem.setPackageName(appInfo.packageName);
			Logger.i("appItem_install_uninstall run :: " + appInfo.name + ", " + appInfo.packageName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		SecurityInfo settingsItem = null;
		for (SecurityInfo appItem : apps)
		{
			// Matched without regard to case, unlike the installer check above.
			if (appItem.getPackageName().equalsIgnoreCase("com.android.settings"))
			{
				settingsItem = appItem;
				break;
			}
		}
		// Result order: the installer entry, then Settings, then the sorted rest. For example, [A,
		// Settings, B] becomes [installer, Settings, A, B].
		if (settingsItem != null)
		{
			apps.remove(settingsItem);
			apps.add(0, settingsItem);
		}
		// The installer entry is added only when it has a non-empty class name, which the try
		// block sets after a successful lookup.
		if (installerItem.getClassName().length() > 0)
		{
			apps.add(0, installerItem);
		}

	}

	private void showGridItems(ArrayList<SecurityInfo> data)
	{
		Logger.i("loadItemsToGridView :: " + data.size());
		if (gridAdapter == null && gridView.getAdapter() == null)
		{
			gridAdapter = new GridAdapter(data);
			gridView.setAdapter(gridAdapter);
		}
		else
		{
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A grid tap unlocks the app and puts it at the top of the list. A list tap locks the app and
	 * appends it to the grid, since protectedApps.size() is the grid's item count. The grid insert
	 * is delayed, so the save here runs before the new item is in protectedApps.
	 */
	public void onItemToggled(View view, int position, boolean isGrid)
	{
		Logger.i("position : " + position);
		if (isGrid)
		{
			// position is the index captured when the cell was bound; the adapters rebind all rows
			// after every change to keep it current.
			SecurityInfo item = gridAdapter.getItem(position);
			item.setLocked(false);
			gridAdapter.removeItem(position);
			listAdapter.insertItem(0, item);
			Toast.makeText(activity, item.getLabel() + " unprotected", Toast.LENGTH_SHORT).show();
		}
		else
		{
			SecurityInfo item = listAdapter.getItem(position);
			item.setLocked(true);
			listAdapter.removeItem(position);
			gridAdapter.insertItem(protectedApps.size(), item);
			Toast.makeText(activity, item.getLabel() + " protected", Toast.LENGTH_SHORT).show();
		}
		saveProtectedApps(false);
	}

	/**
	 * Collects locked packages from protectedApps in grid order and can append the two fixed
	 * system packages. It then hands the array to saveApplicationList, which writes the preference
	 * and the cached list. Unlocked items in protectedApps are skipped.
	 */
	public void saveProtectedApps(boolean addInstallerAndSettings)
	{
		ArrayList<String> applicationList = new ArrayList<String>();
		for (SecurityInfo app : protectedApps)
		{
			Logger.i("saveToPreference :: " + app.getLabel() + ", " + app.isLocked());
			if (app.isLocked())
			{
				applicationList.add(app.getPackageName());
			}
		}
		if (addInstallerAndSettings)
		{
			applicationList.add("com.android.packageinstaller");
			applicationList.add("com.android.settings");
		}
		
		AppLockManager.getInstance(activity).saveApplicationList(applicationList.toArray(new String[0]));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState)
	{
		// Requires the host to be ApplicationListActivity; any other host fails this cast.
		activity = (ApplicationListActivity) getActivity();
		rootView = inflater.inflate(R.layout.application_list_fragment, containerView, false);
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A new task runs on every start, so both views reload after returning from
		// AddApplicationActivity or the settings screens.
		LoadAppsTask loadTask = new LoadAppsTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs onPreExecute, doInBackground and onPostExecute in that order. The background step
	 * writes only the task's own lists, and the fragment's lists are changed only in onPostExecute
	 * on the main thread.
	 */
	private class LoadAppsTask extends AsyncTask<Integer, Void, Integer>
	{
		// Filled off the main thread; the adapters' lists take them over in onPostExecute.
		private final ArrayList<SecurityInfo> loadedApps = new ArrayList<SecurityInfo>();
		private final ArrayList<SecurityInfo> loadedProtectedApps = new ArrayList<SecurityInfo>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Done before the background step so protectedPackages and any first-run save are
			// ready when doInBackground reads them.
			initViews();
			loadingText.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Integer[] params)
		{
			Logger.i("doInBackground");

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Returns one ResolveInfo per launcher activity, so a package with two launcher
			// activities gives two entries.
			List<ResolveInfo> allAppsList = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
			
			String[] applicationList = AppLockManager.getInstance(activity).getApplicationList();
			// Both values are ';'-joined package strings, tested for a whole ";name;" entry, so a
			// name that is only a part of a stored entry does not match.
			String externalAddedApps = activity.prefs.getString("SelectedMsgApps", "");
			String removedApps = activity.prefs.getString("RemovedMsgApps", "");
			
			final int size = applicationList.length;
			PackageManager packageManager = activity.getPackageManager();

			for (int appIndex = 0, an = allAppsList.size(); appIndex < an; appIndex++)
			{
				ResolveInfo resolveInfo = allAppsList.get(appIndex);
				// A package in RemovedMsgApps is always skipped; otherwise it is kept if it is in
				// SelectedMsgApps or in the default package set.
				if (!AppLockManager.containsPackage(removedApps, resolveInfo.activityInfo.packageName))
				{
					if (AppLockManager.containsPackage(externalAddedApps, resolveInfo.activityInfo.packageName) || !isUnprotected(resolveInfo.activityInfo.packageName))
					{
						boolean isProtected = false;
						// Exact match against the saved lock list, like the entry checks
						// above.
						for (int listIndex = 0; listIndex < size; listIndex++)
						{
							if (resolveInfo.activityInfo.packageName.equals(applicationList[listIndex]))
							{
								isProtected = true;
								break;
							}
						}
						SecurityInfo appItem = new SecurityInfo();
						appItem.setLocked(isProtected);
						appItem.setLabel(resolveInfo.activityInfo.loadLabel(packageManager).toString());
						appItem.setClassName(resolveInfo.activityInfo.name);
						appItem.setPackageName(resolveInfo.activityInfo.packageName);
						try
						{
							ApplicationInfo appInfo = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
							appItem.setSystemApp(isSystemApp(appInfo));
						}
						catch (Exception ignore) {}

						loadedApps.add(appItem);
					}
				}
			}

			// Every loaded package joins SelectedMsgApps with a leading ';'; for example, "" plus
			// "a" gives ";a", which containsPackage still matches.
			for (SecurityInfo item : loadedApps)
			{
				if (!AppLockManager.containsPackage(externalAddedApps, item.getPackageName()))
				{
					externalAddedApps += ";" + item.getPackageName();
				}
			}
			activity.prefs.edit().putString("SelectedMsgApps", externalAddedApps).commit();
			
			Collections.sort(loadedApps, new NameComparator());

			// Collections.sort is stable, so after this second sort locked apps come first and
			// each group stays in label order.
			Collections.sort(loadedApps, new ProtectedFirstComparator());

			// Runs after both sorts so its moves to the front are not undone.
			addInstallerItem(loadedApps);
			// Iterates a copy because removing from loadedApps while iterating it would throw
			// ConcurrentModificationException.
			ArrayList<SecurityInfo> installedAppItems =  new ArrayList<SecurityInfo>(loadedApps);
			// Splits by lock state while keeping the order, so the grid gets the locked items and
			// loadedApps keeps only unlocked ones.
			for (SecurityInfo item : installedAppItems)
			{
				if (item.isLocked())
				{
					loadedProtectedApps.add(item);
					loadedApps.remove(item);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// Cleared and refilled rather than reassigned, because the adapters keep references to
			// these same list objects.
			installedApps.clear();
			installedApps.addAll(loadedApps);
			protectedApps.clear();
			protectedApps.addAll(loadedProtectedApps);
			showListItems(installedApps);
			
			showGridItems(protectedApps);
			
			loadingText.setVisibility(View.GONE);
		}

		private boolean isSystemApp(ApplicationInfo appInfo)
		{
			// True when the package carries the FLAG_SYSTEM bit.
			return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		}

		/**
		 * True for packages outside the default set filled into protectedPackages.
		 */
		private boolean isUnprotected(String packageName)
		{
			return !protectedPackages.contains(packageName);
		}
	}

	private class NameComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			return compareNames((SecurityInfo)arg0, (SecurityInfo)arg1);
		}

		public int compareNames(SecurityInfo app1, SecurityInfo app2)
		{
			// Case-insensitive, so "apple" sorts before "Banana".
			return app1.getLabel().compareToIgnoreCase(app2.getLabel());
		}
	}

	private class ProtectedFirstComparator implements Comparator<Object>
	{
		public int compare(Object arg0, Object arg1)
		{
			return compareProtected((SecurityInfo)arg0, (SecurityInfo)arg1);
		}

		/**
		 * Locked before unlocked; it returns 0 for two items in the same state so a stable sort
		 * keeps their earlier order.
		 */
		public int compareProtected(SecurityInfo application1, SecurityInfo application2)
		{
			boolean app1IsProtected = application1.isLocked();
			boolean app2IsProtected = application2.isLocked();

			if (app1IsProtected && !app2IsProtected)
			{
				return -1;
			}
			else if (!app1IsProtected && app2IsProtected)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}

	/**
	 * Uses the passed list itself, so removeItem and insertItem change the fragment's
	 * installedApps directly.
	 */
	@SuppressWarnings("unused")
	public class ListAdapter extends RecyclerView.Adapter
	{
		private ArrayList<SecurityInfo> items;

		public ListAdapter(ArrayList<SecurityInfo> items)
		{
			this.items = items;
		}

		public ListViewHolder createListViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_fragment_list_item, parent, false);
			ListViewHolder viewHolder = new ListViewHolder(itemView);
			return viewHolder;
		}
		
		public void removeItem(int pos)
		{
			items.remove(pos);
			notifyItemRemoved(pos);
			// Rebinds every remaining row so each click listener captures its new position.
			notifyItemRangeChanged(0, items.size());
		}
		
		public void insertItem(int pos, SecurityInfo item)
		{
			items.add(pos, item);
			notifyItemInserted(pos);
	        notifyItemRangeChanged(0, items.size());
		}

		/**
		 * The icon is requested through MyApplication.picasso with "app-icon:" plus the package
		 * name, showing one drawable while it loads and another on error.
		 */
		public void bindListItem(final ListViewHolder viewHolder, final int position)
		{
			final SecurityInfo data = items.get(position);
			viewHolder.parentLayout.setVisibility(View.VISIBLE);
			MyApplication.picasso
				.load("app-icon:" + data.getPackageName())
				.placeholder(R.drawable.loading_placeholder)
				.error(R.drawable.server_placeholder)
				.into(viewHolder.iconImage);
			viewHolder.titleText.setText(data.getLabel());
			viewHolder.titleText.setSelected(true);
			
			if (data.isSystemApp())
				viewHolder.systemAppText.setText(getString(R.string.system_app));
			else
				viewHolder.systemAppText.setText(getString(R.string.user_app));
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// position is final and captured at bind time, so it stays current only
					// through the full rebinds done after each change.
					onItemToggled(viewHolder.itemView, position, false);
				}
			});
		}
		
		public SecurityInfo getItem(int pos)
		{
			return items.get(pos);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder view, int position)
		{
			bindListItem((ListViewHolder)view, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createListViewHolder(parent, viewType);
		}


		public class ListViewHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout parentLayout;
			ImageView iconImage;
			TextView titleText;
			TextView systemAppText;
			View itemView;
			public ListViewHolder(View itemView)
			{
				super(itemView);
				this.itemView = itemView;
				parentLayout = (RelativeLayout) itemView.findViewById(R.id.listContent);
				iconImage = (ImageView) itemView.findViewById(R.id.icon_img);
				titleText = (TextView) itemView.findViewById(R.id.title_txt);
				systemAppText = (TextView) itemView.findViewById(R.id.system_app_txt);
				titleText.setTypeface(FontUtils.getCondensedFont());
				systemAppText.setTypeface(FontUtils.getCondensedFont());
			}

		}
	}

	/**
	 * Like ListAdapter it uses the passed list itself, here protectedApps, and it sizes every cell
	 * as a gridItemSize square.
	 */
	private class GridAdapter extends RecyclerView.Adapter
	{
		private ArrayList<SecurityInfo> items;

		public GridAdapter(ArrayList<SecurityInfo> items)
		{
			this.items = items;
		}

		public GridViewHolder createGridViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_fragement_grid_items, parent, false);
			GridViewHolder viewHolder = new GridViewHolder(itemView);
			viewHolder.parentLayout.getLayoutParams().width = gridItemSize;
			viewHolder.parentLayout.getLayoutParams().height = gridItemSize;
			return viewHolder;
		}

		public void removeItem(int pos)
		{
			items.remove(pos);
			notifyItemRemoved(pos);
			notifyItemRangeChanged(0, items.size());
		}
		
		/**
		 * tempPos is taken at toggle time, while the insert runs 400 ms later on the main thread,
		 * so it is held to the list's size by then (a grid item may have been removed meanwhile).
		 * The save inside is what persists the new item, because onItemToggled already saved
		 * before the item was added.
		 */
		public void insertItem(final int tempPos, final SecurityInfo item)
		{
			handler.postDelayed(new Runnable(){public void run(){
					int pos = Math.min(tempPos, items.size());
					items.add(pos, item);
					notifyItemInserted(pos);
					notifyItemRangeChanged(0, items.size());
					saveProtectedApps(false);
				}}, 400);
		}

		@SuppressWarnings("deprecation")
		public void bindGridItem(final GridViewHolder viewHolder, final int position)
		{
			SecurityInfo item = items.get(position);
			MyApplication.picasso
				.load("app-icon:"+item.getPackageName())
				.placeholder(R.drawable.loading_placeholder)
				.error(R.drawable.server_placeholder)
				.into(viewHolder.imageView);
			// Only locked items show the indicator.
			if (item.isLocked())
			{
				viewHolder.indicatorImg.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.indicatorImg.setVisibility(View.GONE);
			}
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onItemToggled(viewHolder.itemView, position, true);
					}
				});
		}
		
		public SecurityInfo getItem(int pos)
		{
			return items.get(pos);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder view, int position)
		{
			bindGridItem((GridViewHolder)view, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createGridViewHolder(parent, viewType);
		}
		
		public class GridViewHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout parentLayout;
			ImageView imageView;
			ImageView indicatorImg;
			View itemView;
			public GridViewHolder(View itemView)
			{
				super(itemView);
				this.itemView= itemView;
				parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);
				imageView = (ImageView) itemView.findViewById(R.id.imageview1);
				indicatorImg = (ImageView) itemView.findViewById(R.id.indicatorImg);
			}
			
		}
	}

    /**
     * Set only on gridView, so every holder it receives is a GridViewHolder.
     */
    private class BubbleItemAnimator extends DefaultItemAnimator
	{

		/**
		 * The indicator stays hidden during the 500 ms cell animation. dispatchAddFinished(holder) and the second
		 * 500 ms bubble run in the end callback.
		 */
		@Override
		public boolean animateAdd(final RecyclerView.ViewHolder holder)
		{
			Logger.i("animateAdd : false");
			final GridAdapter.GridViewHolder gridHolder = (GridAdapter.GridViewHolder) holder;
			// INVISIBLE keeps the indicator's space in the layout while it is hidden.
			gridHolder.indicatorImg.setVisibility(View.INVISIBLE);
			YoYo.with(Techniques.BounceIn).duration(500)
				.onEnd(new YoYo.AnimatorCallback()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void call(Animator animator)
					{
						dispatchAddFinished(holder);
						gridHolder.indicatorImg.setVisibility(View.VISIBLE);
						YoYo.with(Techniques.Pulse).duration(500)
							.playOn(gridHolder.indicatorImg);
					}
				}).playOn(gridHolder.itemView);
			// The add is finished through dispatchAddFinished in the end callback, not through
			// runPendingAnimations.
			return false;
		}
		

	}
}
