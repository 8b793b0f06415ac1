/*
 * Common base for the app's screens. onCreate loads the default shared preferences into prefs,
 * applies the theme from them, and then forces the action-bar overflow menu. Subclasses read prefs
 * and set expectingResult after calling super.onCreate.
 */
package kk.new_ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import app.utils.ThemeHelper;

public class BaseLockActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, so it is null until a subclass has called super.onCreate.
     */
    public SharedPreferences prefs;
    public boolean expectingResult;

    /**
     * Clears the title and turns on the home/up affordance; callers pass the support action bar
     * after setSupportActionBar.
     */
    public void setupActionBar(ActionBar bar) {

        bar.setTitle("");
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayUseLogoEnabled(false);
    }

    public void onStateChanged(boolean lockScreen, boolean restartActivity) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        ThemeHelper.applyTheme(this, prefs);

        // force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // This reflects on a private framework field. If the lookup or write throws, the
            // exception is swallowed and the device keeps its default menu behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

}
