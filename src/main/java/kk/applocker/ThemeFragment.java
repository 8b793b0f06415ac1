/*
 * Shows a lock-screen theme picker with two parts: a header row of twelve numbered theme buttons,
 * and a grid of background images built from eleven bundled drawables, any files in the theme
 * directory and a final upload tile. Both parts read and write the choice through ThemeHelper and
 * the host activity's prefs. After each change, loadThemes rebuilds the list and re-marks the
 * selected entry from prefs, then refreshGrid redraws it. onCreateView must run first, since it
 * sets hostActivity and imageGrid and sizes the columns before the adapter exists. The upload tile
 * starts an image crop whose output file becomes the selected user-defined theme in
 * onActivityResult.
 */
package kk.applocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.orhanobut.logger.Logger;
import com.theartofdev.edmodo.cropper.CropImage;

import inno.messagelocker.R;

import java.io.File;
import java.util.ArrayList;

import kk.helper.AppHelper;
import kk.helper.HeaderGridView;
import kk.new_ui.BaseLockActivity;
import app.utils.DisplayUtils;
import app.utils.ThemeHelper;

/**
 * The host is cast to either ApplicationListActivity or ThemeActivity, and is then used only
 * through BaseLockActivity for its prefs and onStateChanged.
 */
public class ThemeFragment extends Fragment {

	/**
	 * Assigned in onCreateView; every other method dereferences it, so none of them may run before
	 * the view is created.
	 */
	private BaseLockActivity hostActivity;
	private HeaderGridView imageGrid;

	/**
	 * Button at index i stands for theme number i + 1 when saved through ThemeHelper.saveTheme;
	 * themeImageViews holds the views in the same order.
	 */
	private static final int[] themeButtonIds = { R.id.theme1_but, R.id.theme2_but, R.id.theme3_but,
			R.id.theme4_but, R.id.theme5_but, R.id.theme6_but, R.id.theme7_but, R.id.theme8_but,
			R.id.theme9_but, R.id.theme10_but, R.id.theme11_but, R.id.theme12_but };
	private ImageView[] themeImageViews = new ImageView[themeButtonIds.length];

	private DisplayMetrics displayMetrics;
	private float columnWidth;
	private float itemHeight;
	private int deviceModel;

	/**
	 * Set just before the crop activity starts and read back in onActivityResult to store the new
	 * user-defined theme; being static, it is shared by every instance of this fragment.
	 */
	private static String tempImagePath;

	/**
	 * Order is fixed by loadThemes: bundled drawables, then user files, then the upload entry
	 * last, which getView relies on to draw the upload tile.
	 */
	private ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>();

	/**
	 * Created once by refreshGrid; later refreshes only notify it.
	 */
	private ThemeAdapter gridAdapter;

	/**
	 * True from onCreateView until onStop.
	 */
	public boolean visible = false;

	/**
	 * One grid entry: a bundled image (resourceId set, userDefined false), a user file (path set,
	 * userDefined true, resourceId left at 0) or the upload entry; selected mirrors the stored
	 * lock-screen theme.
	 */
	private class ThemeItem {

		private int resourceId;
		private boolean selected;
		private boolean userDefined;
		private String path;

		/**
		 * Used for user files, whose path and userDefined flag are set right after construction.
		 */
		public ThemeItem() {

		}

		public ThemeItem(int resId, boolean userDefined) {
			this.resourceId = resId;
			this.userDefined = userDefined;
		}

		public int getResourceId() {
			return resourceId;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setUserDefined(boolean userDefined) {
			this.userDefined = userDefined;
		}

		public boolean isSelected() {
			return selected;
		}

		public String getPath() {
			return path;
		}

		public boolean isUserDefined() {
			return userDefined;
		}

	}

	private class ThemeAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ThemeAdapter(Activity activity) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class ViewHolder {
			CardView parentLayout;
			ImageView backgroundImage;
			View overlayView;
			ImageView themeImage;
			ImageView selectedIcon;
			ImageView deleteIcon;
		}

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return themes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Views are inflated only when not recycled, and sized on every call, so columnWidth and
			// itemHeight must already be computed before the adapter first asks for a view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.theme_list_fragment_imagelist_items, null);

				holder.parentLayout = (CardView) convertView.findViewById(R.id.parent_layout);
				holder.backgroundImage = (ImageView) convertView
						.findViewById(R.id.imageview_background1);
				holder.overlayView = convertView.findViewById(R.id.imageview_overlay);
				holder.themeImage = (ImageView) convertView.findViewById(R.id.imageview1);
				holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_tic);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.theme_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Sizes are reapplied to recycled views too, so a column width recomputed after
			// rotation reaches every cell.
			holder.parentLayout.getLayoutParams().width = (int) columnWidth;
			holder.parentLayout.getLayoutParams().height = (int) itemHeight;
			final ThemeItem theme = themes.get(position);

			// The last entry is the "upload your own image" item
			if (position == themes.size() - 1) {
				// The upload tile always shows the theme_upload drawable, whatever resource id its
				// item holds.
				Glide.with(hostActivity).load(R.drawable.theme_upload).centerCrop()
						.into(holder.backgroundImage);
				holder.deleteIcon.setVisibility(View.GONE);
			} else if (theme.isUserDefined()) {
				// Using the file's last-modified time as the Glide signature gives a new cache key
				// whenever the file changes, so an image rewritten at the same path is loaded
				// again rather than taken from cache.
				Glide.with(hostActivity).load(new File(theme.getPath()))
						.signature(new StringSignature(String.valueOf(new File(theme.getPath())
								.lastModified()))).centerCrop().into(holder.backgroundImage);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				// The listener is set again on every bind, so a recycled cell deletes the file of
				// the row it now shows.
				holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
						builder.setMessage("Sure? Do you want to remove this?");
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Resetting first keeps prefs from naming a path that is about to
								// be deleted.
								if (theme.isSelected()) {
									ThemeHelper.resetLockScreenTheme(hostActivity.prefs);
								}
								File fdelete = new File(theme.getPath());
								fdelete.delete();
								// The directory is rescanned rather than the item being removed
								// from the list, so the grid shows what is actually left on disk.
								loadThemes();
								refreshGrid();
							}
						});
						builder.setNegativeButton("Cancel", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				Glide.with(hostActivity).load(theme.getResourceId()).centerCrop()
						.into(holder.backgroundImage);
				holder.deleteIcon.setVisibility(View.GONE);
			}

			// Both branches are needed because a recycled cell may still show the tick from an
			// earlier row.
			if (theme.isSelected()) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIcon.setVisibility(View.GONE);
			}
			holder.themeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onThemeSelected(theme, v);
				}
			});
			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		visible = true;
		// instantiate your view
		View view = inflater.inflate(R.layout.theme_list_fragment, container,
				false);

		if (getActivity() instanceof ApplicationListActivity) {
			hostActivity = (ApplicationListActivity) getActivity();
		} else {
			hostActivity = (ThemeActivity) getActivity();
		}
		imageGrid = (HeaderGridView) view.findViewById(R.id.imageGrid);
		LinearLayout headerView = (LinearLayout) LinearLayout.inflate(hostActivity,
				R.layout.theme_list_fragment_header, null);
		imageGrid.addHeaderView(headerView);

		for (int i = 0; i < themeButtonIds.length; i++) {
			themeImageViews[i] = (ImageView) headerView.findViewById(themeButtonIds[i]);

			// A final copy of the loop index for the listener; button index 0 is saved as theme
			// number 1.
			final int index = i;

			themeImageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the shared AppHelper.themeChanged flag, stores the theme number, then
					// moves the tick to this button.
					AppHelper.themeChanged = true;
					ThemeHelper.saveTheme(hostActivity, hostActivity.prefs, index + 1);
					selectThemeButton(index);
					hostActivity.onStateChanged(false, true);
				}
			});
		}
		// The stored number is one-based, so 1 maps to index 0. A number outside 1..12 gives an
		// index that matches no button, and no tick is drawn.
		int selectedThemeIndex = ThemeHelper.getThemeNumber(hostActivity, hostActivity.prefs) - 1;
		selectThemeButton(selectedThemeIndex);

		// Columns must be sized before refreshGrid creates the adapter, because getView reads
		// columnWidth and itemHeight.
		updateColumnLayout();
		loadThemes();
		refreshGrid();

		return view;
	}

	private void loadThemes() {
		// Cleared first so repeated calls from clicks, deletes and crop results never duplicate
		// entries.
		themes.clear();

		themes.add(new ThemeItem(R.drawable.img_1, false));
		themes.add(new ThemeItem(R.drawable.img_2, false));
		themes.add(new ThemeItem(R.drawable.img_3, false));
		themes.add(new ThemeItem(R.drawable.img_4, false));
		themes.add(new ThemeItem(R.drawable.img_5, false));
		themes.add(new ThemeItem(R.drawable.img_6, false));
		themes.add(new ThemeItem(R.drawable.img_7, false));
		themes.add(new ThemeItem(R.drawable.img_8, false));
		themes.add(new ThemeItem(R.drawable.img_9, false));
		themes.add(new ThemeItem(R.drawable.img_10, false));
		themes.add(new ThemeItem(R.drawable.img_11, false));
		try {
			File themeDirectory = new File(AppHelper.themeDir);
			if (themeDirectory.exists()) {
				// listFiles can return null, and its order is not guaranteed, so user themes may
				// appear in any order.
				File[] themeFiles = themeDirectory.listFiles();
				if (themeFiles != null && themeFiles.length > 0) {
					for (File themeFile : themeFiles) {
						ThemeItem theme = new ThemeItem();
						theme.setPath(themeFile.getAbsolutePath());
						theme.setUserDefined(true);
						themes.add(theme);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -11 marks the upload entry
		themes.add(new ThemeItem(-11, false));

		Logger.i("ThemeUtils.LockScreenTheme.USER_DEFINED.ordinal() :: "
				+ ThemeHelper.LockScreenThemeType.USER_DEFINED.ordinal());

		// When the stored type is USER_DEFINED, only the user file whose path equals the stored
		// path is selected. isUserDefined is checked first, so getPath is never called on bundled
		// items, whose path is null.
		if (hostActivity.prefs.getInt("lock_screen_theme_type", -1) == ThemeHelper.LockScreenThemeType.USER_DEFINED
				.ordinal()) {
			Logger.i("true 111111111");
			for (ThemeItem theme : themes) {
				if (theme.isUserDefined()
						&& theme.getPath().equals(
								hostActivity.prefs.getString("lock_screen_theme_path",
										"nothing"))) {
					theme.setSelected(true);
				} else {
					theme.setSelected(false);
				}
			}

		} else {
			// Otherwise, items are matched by resource id; the -1 default matches no bundled
			// drawable, so nothing is ticked when no id is stored.
			for (ThemeItem theme : themes) {
				if (theme.getResourceId() == hostActivity.prefs.getInt(
						"lock_screen_theme_resource_id", -1)) {
					theme.setSelected(true);
				} else {
					theme.setSelected(false);
				}
			}
		}

	}

	/**
	 * Clears every header button, then draws the tick only on the given index.
	 */
	private void selectThemeButton(int selectedButton) {
		for (int i = 0; i < themeButtonIds.length; i++) {
			themeImageViews[i].setImageBitmap(null);
			if (i == selectedButton) {
				themeImageViews[i].setImageResource(R.drawable.ic_tic);
			}
		}
	}

	/**
	 * The upload entry starts a crop. Any other entry toggles: clicking the selected one resets
	 * the lock-screen theme, and clicking another stores it as user-defined (by path) or
	 * pre-defined (by resource id).
	 */
	private void onThemeSelected(final ThemeFragment.ThemeItem theme, View view) {

		if (theme.getResourceId() == -11) {
			hostActivity.onStateChanged(false, false);
			// The directory must exist before the crop library can write its output file there.
			new File(AppHelper.themeDir).mkdirs();
			// A file name based on the current time in milliseconds keeps each upload separate
			// from earlier ones.
			tempImagePath = AppHelper.themeDir + "/" + System.currentTimeMillis();
			Logger.i("temp_filename 111111 :: " + tempImagePath);
			Uri outputFileUri = Uri.fromFile(new File(tempImagePath));
			// Starting with this fragment routes the result to this fragment's onActivityResult
			// instead of only the activity's.
			CropImage.activity().setOutputUri(outputFileUri).start(getContext(), this);
		} else {
			if (theme.isUserDefined()) {
				if (theme.isSelected()) {
					ThemeHelper.resetLockScreenTheme(hostActivity.prefs);
				} else {
					ThemeHelper.setLockScreenTheme(hostActivity.prefs,
							ThemeHelper.LockScreenThemeType.USER_DEFINED, -1, theme.getPath());
				}
			} else {
				if (theme.isSelected()) {
					ThemeHelper.resetLockScreenTheme(hostActivity.prefs);
				} else {
					ThemeHelper.setLockScreenTheme(hostActivity.prefs,
							ThemeHelper.LockScreenThemeType.PRE_DEFINED, theme.getResourceId(), "");
				}

			}
			// Reloading re-marks the selection from the prefs that were just written.
			loadThemes();
			refreshGrid();
		}
	}

	/**
	 * Uses four columns in landscape and three in portrait, and getDpiCategory only returns 1, 2
	 * or 3, so one branch always runs. Width division is integer, e.g. 1081 px portrait gives 360.
	 * itemHeight keeps the overlay drawable's aspect ratio: with a 300x400 overlay, 360 * 400 /
	 * 300 = 480.
	 */
	private void updateColumnLayout() {
		deviceModel = AppHelper.getDpiCategory(hostActivity);
		displayMetrics = new DisplayMetrics();
		hostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Logger.i("deviceModel :: " + deviceModel);

		if (DisplayUtils.isLandscape()) {
			if (deviceModel == 1) {
				columnWidth = displayMetrics.widthPixels / 4;
				imageGrid.setNumColumns(4);
			} else if (deviceModel == 2) {

				columnWidth = displayMetrics.widthPixels / 4;
				imageGrid.setNumColumns(4);
			} else if (deviceModel == 3) {

				columnWidth = displayMetrics.widthPixels / 4;
				imageGrid.setNumColumns(4);
			}
		} else {
			if (deviceModel == 1) {
				columnWidth = displayMetrics.widthPixels / 3;
				imageGrid.setNumColumns(3);
			} else if (deviceModel == 2) {
				columnWidth = displayMetrics.widthPixels / 3;
				imageGrid.setNumColumns(3);
			} else if (deviceModel == 3) {
				columnWidth = displayMetrics.widthPixels / 3;
				imageGrid.setNumColumns(3);
			}
		}

		// The overlay is decoded on each call only to read its pixel dimensions for the height
		// ratio.
		Bitmap bitmap = BitmapFactory.decodeResource(hostActivity.getResources(),
				R.drawable.theme_overlay);
		itemHeight = columnWidth * bitmap.getHeight() / bitmap.getWidth();

		imageGrid.setColumnWidth((int) columnWidth);
	}

	private void refreshGrid() {
		Logger.i("updateGridView");
		if (gridAdapter == null) {
			gridAdapter = new ThemeAdapter(hostActivity);
			imageGrid.setAdapter(gridAdapter);
		} else {
			gridAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful crop changes prefs; a cancelled crop leaves the theme as it was.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				ThemeHelper.setLockScreenTheme(hostActivity.prefs,
						ThemeHelper.LockScreenThemeType.USER_DEFINED, -1, tempImagePath);
				loadThemes();
				refreshGrid();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes columns for the new orientation, then rebinds so getView applies the new cell
		// sizes.
		updateColumnLayout();
		refreshGrid();
	}

	@Override
	public void onStop() {
		visible = false;
		super.onStop();
	}

}
