/*
 * Wraps AlertDialog.Builder so a caller can show a titled dialog with a single positive button, or
 * a plain message, in one call. The dialog is built and shown at once on the given activity.
 */
package kk.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * One-button dialogs. The callback runs when the button is pressed; a cancelled dialog calls
 * nothing.
 */
public class DialogUtils {

    public interface DialogCallback {
        void onConfirm();
    }

    public static void showDialog(Activity activity, String title, String message, String button,
                                  DialogCallback callback) {
        // Cancelable by default, so Back or a touch outside closes the dialog without running the
        // callback.
        showDialog(activity, title, message, button, true, callback);
    }

    public static void showDialog(Activity activity, String title, String message, String button,
                                  boolean cancelable, final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after a button press, so the callback need not
                        // dismiss it.
                        callback.onConfirm();
                    }
                })
                .show();
    }

    // A plain message without a title; OK just closes it.
    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
