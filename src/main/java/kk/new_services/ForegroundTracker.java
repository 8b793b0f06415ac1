/*
 * Turns the monitor thread's repeated foreground reports into show and hide calls on the lock
 * overlay. The monitor thread drops repeats, then posts the work to the main thread. A receiver
 * registered at construction records when each package was unlocked, and isLocked compares that
 * time with the relock timeout. Each tracker holds one receiver and at most one overlay, and
 * release() gives up both.
 */
package kk.new_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;

import app.priletia.LockPatternOverlay;
import kk.applocker.AppLockManager;

/**
 * Shows LockPatternOverlay over a locked app when it comes to the foreground, and hides it when
 * another app does. A package counts as passed for the relock timeout after its pattern was
 * drawn. Everything but the change check runs on the main thread.
 */
public class ForegroundTracker implements ForegroundListener {

    private Context context;
    private SharedPreferences prefs;
    private Handler handler;
    private BroadcastReceiver passedReceiver;
    /**
     * Elapsed realtime of the last unlock, per package. Only used on the main thread.
     */
    private HashMap<String, Long> passedTimes = new HashMap<String, Long>();
    private LockPatternOverlay overlay;
    /**
     * Only used on the monitor thread.
     */
    private String lastPackage;

    public ForegroundTracker(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        handler = new Handler(Looper.getMainLooper());
        // LockPatternOverlay.unlock sends this only to this app's own receivers.
        passedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keyed by the extra's package name, so a later unlock of the same package
                // overwrites the time. This runs on the main thread, because no handler is given
                // at registration.
                passedTimes.put(intent.getStringExtra("EXTRA_PACKAGE_NAME"), SystemClock.elapsedRealtime());
            }
        };
        // Registered at once, so every tracker must be released exactly once; unregisterReceiver
        // throws if called again for the same receiver.
        context.registerReceiver(passedReceiver, new IntentFilter("ACTION_APPLICATION_PASSED"));
    }

    @Override
    public void onForegroundPackage(final String packageName) {
        // The monitor reports the same package on every poll, so only a change is handled.
        if (packageName.equals(lastPackage)) return;
        lastPackage = packageName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any overlay for the previous app goes first, even when the new app is not
                // locked.
                hideOverlay();
                if (isLocked(packageName)) {
                    // A new overlay for each locked app, so its wrong-attempt count starts at 0.
                    overlay = new LockPatternOverlay(context);
                    overlay.show(packageName, prefs);
                }
            }
        });
    }

    /**
     * True for a listed package that was never passed or was passed at least the relock timeout
     * ago, the timeout read as milliseconds. A timeout of -1 (no relock policy) or 0 locks the app
     * every time it is opened.
     */
    private boolean isLocked(String packageName) {
        AppLockManager manager = AppLockManager.getInstance(context);
        if (!Arrays.asList(manager.getApplicationList()).contains(packageName)) return false;
        Long passedAt = passedTimes.get(packageName);
        // For example, with a 60000 ms timeout, a package passed 30000 ms ago stays open and one
        // passed 90000 ms ago is locked again. Elapsed realtime keeps counting in deep sleep and
        // ignores clock changes.
        return passedAt == null || SystemClock.elapsedRealtime() - passedAt >= manager.getRelockTimeout();
    }

    private void hideOverlay() {
        // Without the fade, so a following show() never meets a running fade-out. Does nothing
        // when the overlay is already gone, e.g. after unlock().
        if (overlay != null) {
            overlay.hide(false);
            overlay = null;
        }
    }

    /**
     * Called on the main thread. Drops pending shows, then unregisters the receiver and hides the
     * overlay.
     */
    public void release() {
        // Pending posts are dropped first, so none can show an overlay after the hide below.
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(passedReceiver);
        hideOverlay();
    }
}
