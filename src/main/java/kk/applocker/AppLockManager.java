/*
 * Keeps the app's lock settings in the default SharedPreferences and caches them in fields through
 * loadPreferences: the locked packages joined with ';' under "application_list", and the relock
 * timeout. The first getInstance call creates the instance, which registers itself as a listener,
 * so any preference write reloads the cache. Static helpers test and edit ';'-joined package
 * strings. Other methods fill a fixed default package list and show dialogs that lead to the
 * usage-access and overlay settings screens, plus a rating prompt driven by a call counter.
 */
package kk.applocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import inno.messagelocker.R;

import java.util.ArrayList;

import app.priletia.OuterLockService;
import kk.common.RatingHelper;

public class AppLockManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Created from the Context of the first getInstance call; Contexts passed to later calls are
	 * ignored.
	 */
	private static AppLockManager instance;
	private SharedPreferences preferences;
	private String[] applicationList;
	private int relockTimeout;

	private AppLockManager(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
		loadPreferences();
	}


	public static AppLockManager getInstance(Context c)
	{
		if (instance == null)
		{
			instance = new AppLockManager(c);
		}
		return instance;
	}

	/**
	 * Returns true below API 22 or when usage access is allowed. Otherwise it shows a
	 * non-cancelable dialog and returns false at once, without waiting for the user.
	 */
	public static boolean ensureUsageAccess(final ApplicationListActivity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && isUsageAccessDenied(activity))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.applock_is_disabled);
			builder.setCancelable(false);
			builder.setMessage(R.string.turn_on_usage_stats);
			builder.setPositiveButton(R.string.do_it, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						activity.inForeground=false;
						// Opens the usage-access settings for a result with request code 9978 and
						// also starts OuterLockService.
						activity.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 9978);
						OuterLockService.start(activity);
					}
				});
			builder.create().show();
			return false;
		}	
		return true;
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isUsageAccessDenied(Context context)
	{
		boolean isDenied;
		try
		{
			// The op is checked for this app's own uid and package name.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
			// Any mode other than MODE_ALLOWED, including the default mode, counts as denied, as
			// does a failed lookup of this package.
			isDenied = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName) != AppOpsManager.MODE_ALLOWED;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isDenied = true;
		}
		return isDenied;
		
	}

	private void loadPreferences()
	{
		// Java's split drops trailing empty strings, so the stored "a;b;" gives ["a", "b"].
		applicationList = preferences.getString("application_list", "").split(";");
		// relockTimeout is -1 when the policy is off or the stored text is not an integer, for
		// example "abc".
		if (preferences.getBoolean("relock_policy", true))
		{
			try
			{
				relockTimeout = Integer.parseInt(preferences.getString("relock_timeout", "-1"));
			}
			catch (Exception e)
			{
				relockTimeout = -1;
			}
		}
		else
		{
			relockTimeout = -1;
		}
	}

	/**
	 * Each call while "status" is false raises the counter "value" from its default of 1, so the
	 * fourth call stores 5 and the fifth shows the dialog. A dialog closed without a button leaves
	 * 5, so the next call shows it again.
	 */
	public void showRatingPrompt(final Activity activity, final SharedPreferences preferences)
	{

		boolean ratingStatus = preferences.getBoolean("status", false);
		if (!ratingStatus)
		{

			int ratingRun = preferences.getInt("value", 1);

			if (ratingRun == 5)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setMessage(activity.getString(R.string.rating_string));
				alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							RatingHelper.rateApp(activity);
							// Setting "status" stops all later prompts.
							preferences.edit().putBoolean("status", true).commit();
						}
					});
				alertDialog.setNegativeButton(activity.getString(R.string.not_now), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Resetting to 1 means four more counted calls before the prompt
							// returns.
							preferences.edit().putInt("value", 1).commit();
						}
					});

				alertDialog.show();
			}
			else
			{	
				ratingRun++;
				preferences.edit().putInt("value", ratingRun).commit();
			}
		}        
	}

	/**
	 * Removes the exact entry, so "a;b;" minus "b" gives "a;". The cache is updated here, and the
	 * commit also triggers a reload through the listener.
	 */
	public void removeApplication(String packageName)
	{
		String packages = removePackage(preferences.getString("application_list", ""), packageName);
		applicationList = packages.split(";");
		preferences.edit().putString("application_list", packages).commit();
	}

	/**
	 * True when packageName is a whole entry of a ';'-joined package list, never a part of a longer
	 * name, whether the list puts its ';' before each entry or after it.
	 */
	public static boolean containsPackage(String packages, String packageName)
	{
		return (";" + packages + ";").contains(";" + packageName + ";");
	}

	/**
	 * Removes the whole entry from a list that ends each entry with ';': a leading ';' is added for
	 * the match and taken off again. For example, "x;y;" minus "y" gives "x;".
	 */
	public static String removePackage(String packages, String packageName)
	{
		return (";" + packages).replace(";" + packageName + ";", ";").substring(1);
	}

	/**
	 * Clears the caller's list and fills it with a fixed set of package names, including Settings.
	 */
	public void fillDefaultMessagingApps(ArrayList<String> protectedPackages)
	{
		protectedPackages.clear();
		protectedPackages.add("jp.naver.line.android");
		protectedPackages.add("com.skout.android");
		protectedPackages.add("com.minus.android");
		protectedPackages.add("com.viber.voip");
		protectedPackages.add("com.whatsapp");
		protectedPackages.add("com.sgiggle.production");
		protectedPackages.add("com.skype.raider");
		protectedPackages.add("com.tencent.mm");
		protectedPackages.add("com.sec.chaton");
		protectedPackages.add("com.discovercircle10");
		protectedPackages.add("com.littleinc.MessageMe");
		protectedPackages.add("com.facebook.orca");
		protectedPackages.add("com.google.android.talk");
		protectedPackages.add("com.bbm");
		protectedPackages.add("com.yahoo.mobile.client.android.im");
		protectedPackages.add("com.badoo.mobile");
		protectedPackages.add("com.snapchat.android");
		protectedPackages.add("com.instagram.android");
		protectedPackages.add("com.bsb.hike");
		protectedPackages.add("com.nimbuzz");
		protectedPackages.add("com.google.android.gm");//gmail package
		protectedPackages.add("com.yahoo.mobile.client.android.mail");//yahoo Mail package
		protectedPackages.add("com.android.email");
		protectedPackages.add("org.telegram.messenger");
		protectedPackages.add("com.imo.android.imoim");
		protectedPackages.add("com.myyearbook.m");
		protectedPackages.add("com.jnj.mocospace.android");
		protectedPackages.add("com.unearby.sayhi");
		protectedPackages.add("com.ipart.android");
		protectedPackages.add("com.wildec.meet24");
		protectedPackages.add("com.instanza.baba");
		protectedPackages.add("com.imo.android.imoimbeta");
		protectedPackages.add("kik.android");
		protectedPackages.add("com.okcupid.okcupid");
		protectedPackages.add("com.hotornot.app");
		protectedPackages.add("com.badoo.mobile");
		protectedPackages.add("com.pinterest");
		protectedPackages.add("com.tumblr");
		protectedPackages.add("com.weheartit");
		protectedPackages.add("com.sonyericsson.conversations"); // Xperia messaging
		protectedPackages.add("com.android.mms");                // Stock messaging
		protectedPackages.add("com.jb.gosms");                   // Go sms pro
		protectedPackages.add("com.google.android.apps.messaging");
		protectedPackages.add("com.sec.chaton");
		protectedPackages.add("com.android.settings");
	}

	/**
	 * Puts ';' after each entry, so ["a", "b"] is stored as "a;b;" and an empty array as "". The
	 * field is set first, and the listener's reload then parses the same value back.
	 */
	public void saveApplicationList(String[] list)
    {
        applicationList = list;
        
        String apps = "";
        for(int i=0; i<applicationList.length; i++)
        {
            apps+= applicationList[i] + ";";      
        }
        
        preferences.edit().putString("application_list", apps).commit();
    }

	/**
	 * Settings.canDrawOverlays exists only from API 23, so earlier versions always return true.
	 */
	public boolean hasOverlayPermission(final Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.canDrawOverlays(activity);
		}
		else
		{
			return true;
		}
	}
	
	public String[] getApplicationList()
	{
		return applicationList;
	}
	
	public int getRelockTimeout(){
		return relockTimeout;
	}

	/**
	 * Acts only on API 23+ without the permission, showing a non-cancelable dialog. Continue opens
	 * the overlay settings for this package for a result with request code 9977.
	 */
	public void requestOverlayPermission(final ApplicationListActivity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.lock_requires_permission);
			builder.setMessage(R.string.overlay_permission_string);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						activity.inForeground=false;
						Intent intent=new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
						activity.startActivityForResult(intent, 9977);
					}
				});
			builder.create().show();
		}
	}

	/**
	 * Reloads on a change to any key, not only the ones loadPreferences reads.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey)
	{
		loadPreferences();
	}
}
