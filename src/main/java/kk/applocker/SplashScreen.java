/*
 * Chooses the first screen at launch from shared preferences and then finishes itself, so back
 * does not return here. With the secret door on, a value of 1 or 2 opens the matching
 * SecretDoorFullViewActivity screen. Otherwise the locktype preference, compared with the
 * localized enable string, picks the pattern lock when a stored pattern loads and the PIN lock
 * when locktype holds anything else.
 */
package kk.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import inno.messagelocker.R;

import kk.common.DialogUtils;
import kk.helper.DbManager;
import kk.new_ui.BaseLockActivity;
import app.settings.SecretDoorFullViewActivity;
import app.utils.PatternStorage;

public class SplashScreen extends BaseLockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prefs is set here from the default preferences before any read below.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Values 1 and 2 are the only secret-door screens handled; with the door on and any other
		// value, such as 3, control falls through to the lock-type check.
		if (prefs.getBoolean("secret_door_onoff", false) && prefs.getInt("secret_door_value", 0) == 1) {
			Intent secretScreen = new Intent(SplashScreen.this, SecretDoorFullViewActivity.class);
			secretScreen.putExtra("title", getString(R.string.empty_gallery_screen));
			secretScreen.putExtra("type", SecretDoorFullViewActivity.SecretDoorScreen.EMPTY_GALLERY_SCREEN);
			secretScreen.putExtra("fromSettings", false);
			startActivity(secretScreen);
			SplashScreen.this.finish();
		} else if (prefs.getBoolean("secret_door_onoff", false) && prefs.getInt("secret_door_value", 0) == 2) {
			Intent secretScreen = new Intent(SplashScreen.this, SecretDoorFullViewActivity.class);
			secretScreen.putExtra("title", getString(R.string.loading_screen));
			secretScreen.putExtra("type", SecretDoorFullViewActivity.SecretDoorScreen.LOADING_SCREEN);
			secretScreen.putExtra("fromSettings", false);
			startActivity(secretScreen);
			SplashScreen.this.finish();
		} else {

			// A missing key defaults to the disable string, so the PIN lock is chosen when
			// locktype was never written.
			String lock_enabled_disabled = prefs.getString("locktype", getString(R.string.disable));

			if (lock_enabled_disabled.equals(getString(R.string.enable))) {

				if (PatternStorage.loadPattern(SplashScreen.this) != null) {
					Intent mIntent = new Intent(SplashScreen.this,
							LocalLockPatternActivity.class);
					startActivity(mIntent);
					SplashScreen.this.finish();
				} else {
					// no stored pattern: fall back to the PIN lock
					DialogUtils.showDialog(SplashScreen.this, getString(R.string.message), getString(R.string.pattern_lock_change_algorithm), getString(R.string.Ok), false, new DialogUtils.DialogCallback() {
						
						@Override
						public void onConfirm() {
							// Switches locktype back to disable and drops the logininfo table
							// before opening the PIN lock, so the next launch takes the PIN branch
							// and does not reach this dialog again.
							prefs.edit().putString("locktype", getString(R.string.disable)).commit();
							new DbManager(SplashScreen.this).deleteTable("logininfo");
							
							Intent mIntent = new Intent(SplashScreen.this, LocalLockPINActivity.class);
							startActivity(mIntent);
							SplashScreen.this.finish();
						}
					});

				}
			} else {
				Intent mIntent = new Intent(SplashScreen.this,
						LocalLockPINActivity.class);
				startActivity(mIntent);
				SplashScreen.this.finish();
			}

		}

	}
}
