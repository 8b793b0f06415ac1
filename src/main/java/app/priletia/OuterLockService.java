/*
 * Each start() shows a new UsageStatsHelpOverlay and schedules this service to stop five seconds
 * later with that start's id, so the service lives only as long as the latest overlay. The static
 * isAnimating flag is shared state for LockPatternOverlay and is not touched here.
 */
package app.priletia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Shows UsageStatsHelpOverlay over the usage-access settings that AppLockManager opens. The
 * overlay goes away on a tap or after 5 seconds, so the service stops itself after 5 seconds.
 */
public class OuterLockService extends Service {

    /**
     * True while a LockPatternOverlay fades out. Only LockPatternOverlay.hide sets and clears it.
     */
    public static boolean isAnimating = false;

    public static void start(Context context) {
        context.startService(new Intent(context, OuterLockService.class));
    }

    /**
     * Bind not allowed
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new UsageStatsHelpOverlay(this).show();
        // Posted after the overlay's own 5 s timer, so the overlay is gone when this runs. A later
        // start keeps the service running until its own 5 s are over.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        }, 5000);
        // Not sticky: if the process is killed, the system does not restart the service, so no
        // overlay reappears later.
        return START_NOT_STICKY;
    }
}
