/*
 * Hosts ThemeFragment in the content frame under a toolbar titled with the theme string, and on
 * back it can reopen the pattern or PIN lock depending on the fromPattern extra.
 */
package kk.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import inno.messagelocker.R;

import kk.helper.AppHelper;
import kk.new_ui.BaseLockActivity;
import app.utils.AdManager;
import app.utils.FontUtils;

public class ThemeActivity extends BaseLockActivity {
	private TextView titleText;
	public ThemeFragment themeFragment;

	@Override
	public void onStateChanged(boolean lockScreen, boolean restartActivity) {
		// Recreates only when a restart is requested; lockScreen is not used.
		if (restartActivity)
			recreate();
	}
	
	@Override
	public void onBackPressed() {
		// Resets the shared theme flag on every back, including the toolbar home button, which
		// routes here.
		AppHelper.themeChanged = false;
		// Without the fromPattern extra, back only closes the screen; with it, true opens the
		// pattern lock and false the PIN lock before closing.
		if (getIntent().hasExtra("fromPattern")) {
			if (getIntent().getBooleanExtra("fromPattern", false)) {
				startActivity(new Intent(ThemeActivity.this,
						LocalLockPatternActivity.class));
			} else {
				Intent i = new Intent(ThemeActivity.this,
						LocalLockPINActivity.class);
				startActivity(i);
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_individual_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		titleText = (TextView)findViewById(R.id.topbar_title);
		titleText.setTypeface(FontUtils.getRegularFont());
		setupActionBar(getSupportActionBar());
		titleText.setText(getString(R.string.theme));

		themeFragment = new ThemeFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, themeFragment).commit();

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including the recreate triggered from onStateChanged.
		AdManager.showInterstitialAd(prefs, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

}
