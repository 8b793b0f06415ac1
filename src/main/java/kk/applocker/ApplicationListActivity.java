/*
 * Main screen of the app locker. It shows a three-page pager (app list, notes, themes) and handles
 * setup, start-up prompts, permissions and the back-press ad. The main UI is built only after the
 * overlay check and the usage-access check both pass, and it is rebuilt when the user returns from
 * those requests. The inForeground flag is set in onStart and cleared before every deliberate
 * navigation, so onPause finishes the activity only when it is left some other way.
 */
package kk.applocker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import app.utils.FontUtils;
import kk.common.RatingHelper;
import kk.helper.AppHelper;
import kk.message.NotesListFragment;
import kk.new_services.DetectorService;
import kk.new_ui.BaseLockActivity;
import kk.new_ui.RecoveryEmailActivity;
import app.utils.AdManager;

public class ApplicationListActivity extends BaseLockActivity {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private AdView adView;
	private MenuItem sortNotesItem;
	private MenuItem restoreNotesItem;
	private TextView titleView;
	/**
	 * True once setupMainUi has run. It is cleared after the back-press interstitial is shown
	 * once, so the next back press exits normally.
	 */
	private boolean adReady;
	private NotesListFragment messageFragment;
	private ThemeFragment themeFragment;
	private AppListFragment appListFragment;
	/**
	 * Read by onPause: if it is still true when the activity pauses, the activity finishes itself.
	 */
	public boolean inForeground;
	/**
	 * Created during field initialisation, so it posts the delayed start-up tasks to the thread
	 * that built the activity.
	 */
	private Handler handler=new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_list_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		titleView = (TextView) findViewById(R.id.topbar_title);

		titleView.setTypeface(FontUtils.getRegularFont());
		titleView.setText(getString(R.string.app_name));
		setupActionBar(getSupportActionBar());
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// note actions are only shown on the notes page
				if (position == 1) {
					// The page listener can fire before onCreateOptionsMenu has found the items.
					// Both items are assigned together, so checking one covers the other.
					if (restoreNotesItem != null) {
						restoreNotesItem.setVisible(true);
						sortNotesItem.setVisible(true);
					}
				} else {
					if (restoreNotesItem != null) {
						restoreNotesItem.setVisible(false);
						sortNotesItem.setVisible(false);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		checkSetup();
		// The static flag is consumed once and reset before use. This makes only the first
		// creation after a theme change open on the theme page (index 2).
		if (AppHelper.themeChanged) {
			AppHelper.themeChanged = false;
			viewPager.setCurrentItem(2);
		}

	}

	private void checkSetup() {
		// Overlay permission is checked first, then usage access. The main UI is built only when
		// both pass; otherwise the matching request is started, and onActivityResult calls this
		// method again.
		if (AppLockManager.getInstance(this).hasOverlayPermission(this)) {
			if (AppLockManager.ensureUsageAccess(this)) {
				setupMainUi();
			}
		} else {
			AppLockManager.getInstance(this).requestOverlayPermission(this);
		}
	}

	private void setupTabIcons() {
		// getTabAt only returns tabs after setupWithViewPager has run with the three-page adapter,
		// so this must follow it.
		tabLayout.getTabAt(0).setIcon(R.drawable.tap_icon_app);
		tabLayout.getTabAt(0).setCustomView(R.layout.tap_imageview);
		tabLayout.getTabAt(1).setIcon(R.drawable.tap_icon_message);
		tabLayout.getTabAt(1).setCustomView(R.layout.tap_imageview);
		tabLayout.getTabAt(2).setIcon(R.drawable.tap_icon_theme);
		tabLayout.getTabAt(2).setCustomView(R.layout.tap_imageview);
	}

	private void setupMainUi() {
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		setupTabIcons();
		adReady = true;
		adView = (AdView) findViewById(R.id.adView);
		AdManager.loadInterstitialAd(this);
		AdManager.loadBannerAd(adView,this);


		// Exactly one start-up screen is chosen. With no stored recovery_mail, the recovery email
		// screen opens. Otherwise, a new_intruder_count of 1 or more opens the break-in alert
		// setting. Otherwise, the rating prompt is shown. For example, a stored mail with a count
		// of 2 gives the break-in alert.
		if (!prefs.contains("recovery_mail")) {
			// Each branch clears inForeground before leaving, so the pause this causes does not
			// finish the activity.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					inForeground=false;
					Intent intent=new Intent(ApplicationListActivity.this,
							RecoveryEmailActivity.class);
					startActivity(intent);
				}
			},500);

		}else if(prefs.getInt("new_intruder_count", 0) >= 1)
		{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					inForeground=false;
					Intent intent=new Intent(ApplicationListActivity.this,
							IndividualSettingActivity.class);
					intent.putExtra("title",getString(R.string.break_in_alert));
					intent.putExtra("type", SettingActivity.SettingType.BREAK_ALERT);
					intent.putExtra("from","home");
					startActivityForResult(intent ,0);
				}
			},500);

		} else {
			inForeground=false;
			AppLockManager.getInstance(this).showRatingPrompt(this, prefs);
		}
		// The detector service is started whichever start-up screen was chosen.
		Intent intent = new Intent(this, DetectorService.class);
		startService(intent);
		// The permission request waits 500 ms, the same delay as the start-up screens above.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestPermissions();
			}
		},500);
	}

	private void openSettings() {
		inForeground=false;
		Intent intent = new Intent(ApplicationListActivity.this,
				SettingActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	/**
	 * Below Android M, runtime permissions are granted at install and this returns false.
	 * Otherwise, a single request is made for whichever of camera and storage are missing, and
	 * true is returned.
	 */
	private boolean requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean cameraDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
			boolean storageReadDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
			boolean storageWriteDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
			// If the camera and either storage permission are missing, all three are requested
			// together. If only write storage is missing, read and write are asked for as a pair,
			// even when read is already granted.
			if (cameraDenied && (storageReadDenied || storageWriteDenied)) {
				inForeground=false;
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2909);
				return true;
			} else if (cameraDenied) {
				inForeground=false;
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2909);
				return true;
			} else if(storageReadDenied || storageWriteDenied){
				inForeground=false;
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2909);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStateChanged(boolean lockScreen,boolean restartActivity) {
		// The flag follows lockScreen, and the activity is rebuilt when asked to restart.
		inForeground=lockScreen;
		if(restartActivity){
			recreate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1234 closes this screen, whatever request produced it.
		if (resultCode == 1234) {
			finish();
		} else if (requestCode == 9977 || requestCode == 9978) {
			Logger.i("back from outer permission");
			checkSetup();
		}
	}

	@Override
	public void onBackPressed() {
		// On the notes or theme page, back scrolls to the app list instead of leaving.
		if (viewPager.getCurrentItem() == 2||viewPager.getCurrentItem() == 1) {
			viewPager.setCurrentItem(0,true);
			return;
		}
		// On the app list page, the first back press with a loaded interstitial shows the ad
		// rather than exiting.
		if (adReady && AdManager.isInterstitialLoaded()) {
			inForeground=false;
			AdManager.showInterstitialAd(prefs, true);
			adReady = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The pager adapter saves each fragment it creates in the activity's fields, so the menu
	 * actions can reach the notes fragment.
	 */
	private class MainPagerAdapter extends FragmentStatePagerAdapter {


		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				// Every call builds a new fragment and replaces the stored reference, so the field
				// always holds the newest instance.
				appListFragment=new AppListFragment();
				return appListFragment;
			case 1:
				messageFragment = new NotesListFragment();
				return messageFragment;
			case 2:
				themeFragment = new ThemeFragment();
				return themeFragment;
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// No titles are returned, so tabs show only the icons set in setupTabIcons.
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.application_list_activity_menu, menu);
		restoreNotesItem = menu.findItem(R.id.action_restore_notes);
		sortNotesItem = menu.findItem(R.id.action_sort_notes);
		// The menu is built after the pager exists, so the note actions are shown or hidden here
		// from the current page. The page listener handles later changes.
		if (viewPager.getCurrentItem() == 1) {
			restoreNotesItem.setVisible(true);
			sortNotesItem.setVisible(true);
		} else {
			restoreNotesItem.setVisible(false);
			sortNotesItem.setVisible(false);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_like_us:
			inForeground=false;
			RatingHelper.openUrl(this, "https://www.facebook.com/ExampleApps");
			break;
		case R.id.action_share_us:
			inForeground=false;
			RatingHelper.shareText(this, getString(R.string.share_app_msg));
			break;
		case R.id.action_rate_us:
			inForeground=false;
			RatingHelper.rateApp(this);
			// Records that the user chose to rate the app.
			prefs.edit().putBoolean("status", true).commit();
			break;

		case R.id.action_sort_notes:
			// Sort and restore do nothing until the notes page has been created.
			if (messageFragment != null) {
				messageFragment.showSortDialog();
			}
			break;
		case R.id.action_restore_notes:
			if (messageFragment != null) {
				messageFragment.restoreBackup();
			}
			break;
		case R.id.action_settings:
			openSettings();
			break;
		// The toolbar home button, shown with the menu icon, also opens settings.
		case android.R.id.home:
			openSettings();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		// Every selection is reported as handled, including the default case.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(inForeground){
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, re-arming the finish-on-pause rule
		// after a deliberate trip elsewhere.
		inForeground=true;
	}
}
