/*
 * Stores the chosen app theme number and the lock-screen background choice in SharedPreferences,
 * and applies them. applyTheme reads current_theme, sets the matching style, and on Lollipop and
 * later colours the status bar with that theme's top-bar colour. It must run before the activity
 * inflates its views, because setTheme only affects views created afterwards. getThemeNumber and
 * getThemeGradientResource read the same key, so a saveTheme call changes what all three produce
 * on their next call.
 */
package app.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import inno.messagelocker.R;

public class ThemeHelper {

	public static void applyTheme(Activity activity, SharedPreferences prefs) {
		
		// The key defaults to 1 when unset, and each branch reads the preference again. A value
		// outside 1 to 12 matches no branch, so the style and status bar are left as they are.
		if(prefs.getInt("current_theme", 1) == 1)
		{
			activity.setTheme(R.style.theme1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            // This flag lets the window draw the system bar backgrounds itself, which
	            // setStatusBarColor needs in order to take effect.
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color1));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 2)
		{
			activity.setTheme(R.style.theme2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color2));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 3)
		{
			activity.setTheme(R.style.theme3);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color3));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 4)
		{
			activity.setTheme(R.style.theme4);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color4));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 5)
		{
			activity.setTheme(R.style.theme5);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color5));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 6)
		{
			activity.setTheme(R.style.theme6);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color6));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 7)
		{
			activity.setTheme(R.style.theme7);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color7));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 8)
		{
			activity.setTheme(R.style.theme8);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color8));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 9)
		{
			activity.setTheme(R.style.theme9);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color9));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 10)
		{
			activity.setTheme(R.style.theme10);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color10));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 11)
		{
			activity.setTheme(R.style.theme11);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color11));
	        }
		}
		else if(prefs.getInt("current_theme", 1) == 12)
		{
			activity.setTheme(R.style.theme12);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            Window window = activity.getWindow();
	            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.topbar_color12));
	        }
		}

	}
	
	public static void saveTheme(Activity activity, SharedPreferences prefs, int theme) {
		// commit writes synchronously, so a later applyTheme in the same process reads the new
		// number.
		prefs.edit().putInt("current_theme", theme).commit();
	}

	public static void resetLockScreenTheme(SharedPreferences prefs)
	{
		// Both integer keys get -1 and the path is emptied. These are three separate commits, so
		// each one writes to storage on its own.
		prefs.edit().putInt("lock_screen_theme_type", -1).commit();
		prefs.edit().putInt("lock_screen_theme_resource_id", -1).commit();
		prefs.edit().putString("lock_screen_theme_path", "").commit();
	}
	
	public static void setLockScreenTheme(SharedPreferences prefs, LockScreenThemeType type, int resource, String path) {
		// The type is stored by its ordinal, so reordering LockScreenThemeType would map saved
		// values to different constants.
		prefs.edit().putInt("lock_screen_theme_type", type.ordinal()).commit();
		// Only one of resource and path is written here; the other key keeps whatever value it had
		// before.
		if(type == LockScreenThemeType.PRE_DEFINED)
			prefs.edit().putInt("lock_screen_theme_resource_id", resource).commit();
		else
			prefs.edit().putString("lock_screen_theme_path", path).commit();
	}
	
	public static int getThemeNumber(Activity activity, SharedPreferences prefs) {
		// Returns the stored number when it is between 1 and 12 and returns 1 otherwise; for
		// example, a stored 0 or 15 gives 1.
		if(prefs.getInt("current_theme", 1) == 1)
		{
			return 1;
		}
		else if(prefs.getInt("current_theme", 1) == 2)
		{
			return 2;
		}
		else if(prefs.getInt("current_theme", 1) == 3)
		{
			return 3;
		}
		else if(prefs.getInt("current_theme", 1) == 4)
		{
			return 4;
		}
		else if(prefs.getInt("current_theme", 1) == 5)
		{
			return 5;
		}
		else if(prefs.getInt("current_theme", 1) == 6)
		{
			return 6;
		}
		else if(prefs.getInt("current_theme", 1) == 7)
		{
			return 7;
		}
		else if(prefs.getInt("current_theme", 1) == 8)
		{
			return 8;
		}
		else if(prefs.getInt("current_theme", 1) == 9)
		{
			return 9;
		}
		else if(prefs.getInt("current_theme", 1) == 10)
		{
			return 10;
		}
		else if(prefs.getInt("current_theme", 1) == 11)
		{
			return 11;
		}
		else if(prefs.getInt("current_theme", 1) == 12)
		{
			return 12;
		}
		return 1;
	}
	
	public static int getThemeGradientResource(SharedPreferences prefs) {
		// Themes 1 to 6 map to gradient drawables, while 7 to 12 map to plain top-bar colour
		// resources, so callers get either a drawable id or a colour id. Out-of-range values fall
		// back to the first theme's colour, not to gradient_1.
		if(prefs.getInt("current_theme", 1) == 1)
		{
			return R.drawable.gradient_1;
		}
		else if(prefs.getInt("current_theme", 1) == 2)
		{
			return R.drawable.gradient_2;
		}
		else if(prefs.getInt("current_theme", 1) == 3)
		{
			return R.drawable.gradient_3;
		}
		else if(prefs.getInt("current_theme", 1) == 4)
		{
			return R.drawable.gradient_4;
		}
		else if(prefs.getInt("current_theme", 1) == 5)
		{
			return R.drawable.gradient_5;
		}
		else if(prefs.getInt("current_theme", 1) == 6)
		{
			return R.drawable.gradient_6;
		}
		else if(prefs.getInt("current_theme", 1) == 7)
		{
			return R.color.topbar_color7;
		}
		else if(prefs.getInt("current_theme", 1) == 8)
		{
			return R.color.topbar_color8;
		}
		else if(prefs.getInt("current_theme", 1) == 9)
		{
			return R.color.topbar_color9;
		}
		else if(prefs.getInt("current_theme", 1) == 10)
		{
			return R.color.topbar_color10;
		}
		else if(prefs.getInt("current_theme", 1) == 11)
		{
			return R.color.topbar_color11;
		}
		else if(prefs.getInt("current_theme", 1) == 12)
		{
			return R.color.topbar_color12;
		}
		return R.color.topbar_color1;
	}

	/**
	 * Only the ordinal of this enum is persisted, so adding constants anywhere but the end shifts
	 * the meaning of saved values.
	 */
	public enum LockScreenThemeType {
		PRE_DEFINED,
		USER_DEFINED
	}
}
