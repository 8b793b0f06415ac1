/*
 * Static helpers shared across the app: fixed paths under external storage, an avatar code to
 * drawable mapping, a single serialized string kept in the app's private files, a screen-density
 * category read from a resource, account names that look like email addresses, and a connectivity
 * check.
 */
package kk.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Patterns;

import inno.messagelocker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AppHelper {

	public static final String appDataDir = Environment.getExternalStorageDirectory().toString()
			+ "/.innomsglock";
	/**
	 * A subdirectory of appDataDir; ThemeFragment lists and writes user theme images here.
	 */
	public static final String themeDir = Environment.getExternalStorageDirectory().toString()
			+ "/.innomsglock/theme";
	/**
	 * Public mutable flag; ThemeFragment sets it to true when a header theme button is clicked.
	 */
	public static boolean themeChanged = false;

	public AppHelper() {

	}

	/**
	 * Codes 0 to 4 map to avatars 1 to 5; any other code, such as -1 or 7, falls back to avatar 1.
	 */
	public static int getAvatarResource(int avatarCode) {
		switch (avatarCode) {
			case 0:
				return R.drawable.ic_avatar_1;
			case 1:
				return R.drawable.ic_avatar_2;
			case 2:
				return R.drawable.ic_avatar_3;
			case 3:
				return R.drawable.ic_avatar_4;
			case 4:
				return R.drawable.ic_avatar_5;
			default:
				return R.drawable.ic_avatar_1;
		}

	}

	/**
	 * Reads back what saveStoredString wrote to the data3 file. A missing file, or any read or
	 * cast failure, yields the empty string.
	 */
	public static String readStoredString(Context context) {
		String data = "";
		try {
			if (new File(context.getFilesDir() + "/data3").exists()) {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFilesDir()
						+ "/data3"));
				data = (String) in.readObject();
				in.close();
			}
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Overwrites the whole data3 file; failures are swallowed, so callers get no sign of them.
	 */
	public static void saveStoredString(String toSave, Activity activity) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(activity
					.getFilesDir() + "/data3"));
			out.writeObject(toSave);
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The dpi_indicator string picks the category: "1" to "3" give 1, "4" gives 2, "5" gives 3,
	 * and anything else keeps the default of 2.
	 */
	public static int getDpiCategory(Context context) {
		int deviceModel = 2;
		String deviceDPI = context.getResources().getString(R.string.dpi_indicator);
		if (deviceDPI.equals("1") || deviceDPI.equals("2") || deviceDPI.equals("3")) {
			deviceModel = 1;
		} else if (deviceDPI.equals("4")) {
			deviceModel = 2;
		} else if (deviceDPI.equals("5")) {
			deviceModel = 3;
		}
		return deviceModel;
	}

	public static ArrayList<String> getAccountEmails(Context context) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		ArrayList<String> possibleEmails = new ArrayList<String>();

		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmails.add(account.name);
			}
		}

		return possibleEmails;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists, is available and is connected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

}
