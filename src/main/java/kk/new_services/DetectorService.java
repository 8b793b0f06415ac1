package kk.new_services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import app.utils.DisplayUtils;

/**
 * Background service that polls for the application in the foreground
 * and reports its package name to a listener.
 */
public class DetectorService extends Service {
    /**
     * Polling interval (in milliseconds, with 100 = 1/10 second) to
     * check if foreground is different.
     */
    public static volatile int pollIntervalMs = 100;

    /**
     * Used to hook the screen on and off events, so we can stop polling when the screen is off.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Receives the foreground package names found by the monitor thread.
     */
    private ForegroundTracker tracker;
    /**
     * Reads information about the packages that are currently running.
     */
    private PackageManager packageManager;
    /**
     * Used to read the running processes or tasks on versions without usage stats.
     */
    private ActivityManager activityManager;
    /**
     * Single thread of execution that loops, sleeping and then checking which
     * activity is in the foreground.
     */
    private static volatile Thread monitorThread;
    /**
     * Used to keep track of our active alarms. We'll need this around to cancel
     * any active alarm for the service.
     */
    private static PendingIntent alarmIntent;
    /**
     * Get the pending intent for when our alarms run
     */
    private static PendingIntent getAlarmIntent(Context context) {
        // Built once per process and reused, so cancelAlarm cancels the same PendingIntent that
        // scheduleAlarm set.
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getService(
                    context,
                    123, //Some number to signify this alarm
                    new Intent(context, DetectorService.class),
                    0);
        }
        return alarmIntent;
    }

    /**
     * Static and shared with the monitor thread. While true, the loop keeps sleeping but skips the
     * lookup.
     */
    public static volatile boolean screenOff=false;
    /**
     * Bind not allowed
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called once, when this service is first started.
     */
    @Override
    public void onCreate() {
        activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Destroy any active threads.
     */
    @Override
    public void onDestroy() {
        // The interrupt wakes the thread from its sleep, and its catch block ends the loop.
        if(monitorThread != null) { monitorThread.interrupt(); monitorThread = null; }
        // Receivers this service registered go with it, so no screen event restarts a destroyed
        // service.
        if(screenReceiver != null) { unregisterReceiver(screenReceiver); screenReceiver = null; }
        if(tracker != null) { tracker.release(); tracker = null; }
    }

    /**
     * The monitor thread repeatedly sleeps and then checks the currently
     * active application and passes its package name to the listener.
     */
    private class MonitorThread extends Thread {
        ForegroundListener listener;

        public MonitorThread(ForegroundListener listener) {
            this.listener = listener;
        }

        @Override public void run() {
            // Each pass sleeps first, so the first check comes one interval after the thread
            // starts.
            while (!isInterrupted()) {
                try {
                    Thread.sleep(pollIntervalMs);
                    if(!screenOff) {
                        String packageName = getForegroundPackage();

                        // nothing found
                        if (TextUtils.isEmpty(packageName)) continue;

                        PackageInfo packageInfo = null;


                        // Fetched lazily on the monitor thread the first time it is needed.
                        if(packageManager==null)
                            packageManager=getBaseContext().getPackageManager();

                        try {

                            packageInfo = packageManager.getPackageInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            // Names that the package manager does not know are dropped here.
                            packageInfo = null;
                        }

                        if (listener != null && packageInfo != null)
                            if (packageInfo.packageName != null) {
                                listener.onForegroundPackage(packageInfo.packageName);
                            }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and clears the static field, unless it already
                    // holds a newer thread, so that startMonitor will create a new thread.
                    Thread.currentThread().interrupt();
                    if (monitorThread == this) monitorThread = null;
                    break;
                }
            }
        }
    }

    /**
     * Start service, which spawns the service thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including the one the alarm triggers, arms a new alarm 5 s later, so the
        // service keeps restarting itself while it runs.
        restartMonitor();
        return START_STICKY;
    }

    /**
     * Unbind not allowed.
     */
    @Override
    public boolean onUnbind(Intent arg0) {
        return false;
    }

    /**
     * Restart the monitoring thread, triggered by alarm
     */
    private void restartMonitor() {
        // startMonitor does nothing when a thread and a tracker already exist. The alarm is
        // cancelled before it is set again, so only one is pending.
        startMonitor();
        cancelAlarm();
        scheduleAlarm();
    }

    /**
     * Start monitoring, registers screen receiver and spawn thread.
     */
    private void startMonitor() {
        if(monitorThread == null || tracker==null) {
            pollIntervalMs = 100;

            // Unregistering before registering leaves at most one screen receiver per service.
            if(screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }

            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);

            // Releases the old tracker before a new one replaces it.
            if(tracker!=null)
                tracker.release();

            screenOff=false;
            tracker = new ForegroundTracker(this);
            monitorThread = new MonitorThread(tracker);
            monitorThread.start();
        }
    }

    /**
     * Receive screen on and off notifications, so that we can suspend monitoring when the screen
     * is off, saving battery and our pollIntervalMs can be longer.
     */
    private final class ScreenReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // startService leads to onStartCommand, which calls restartMonitor.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.i("Screen ON");
                Intent i = new Intent(context, DetectorService.class);
                startService(i);
                screenOff=false;
            }
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.i("Screen OFF");
                // The interval returns to 100 ms only when startMonitor creates a new thread, not
                // when the screen turns back on.
                pollIntervalMs = 1000;
                screenOff=true;
            }
        }
    }

    private String getForegroundPackage() {
        String topPackageName ;
        // On API 22 and up, usage stats are used. Without usage access, queryUsageStats returns an
        // empty list and the result is "NULL".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");

            long time = System.currentTimeMillis();
            // We get usage stats for the last 1000 seconds
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000000, time);

            if (stats != null && stats.size()>0) {
                // Keyed by last-used time, so lastKey is the most recently used package. Of two
                // packages with the same time, only the one put later is kept.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    topPackageName =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    // Looks at the last 100 s of events (100000 ms). The loop leaves event holding
                    // the latest one. If there are no events, the check below fails and "" is
                    // returned.
                    UsageEvents usageEvents = mUsageStatsManager.queryEvents(time-100000, time);
                    UsageEvents.Event event = new android.app.usage.UsageEvents.Event();
                    while (usageEvents.hasNextEvent()){
                        usageEvents.getNextEvent(event);
                    }
                    // only report the package if its last event moved it to the foreground
                    if(!(topPackageName.equals(event.getPackageName()) && event.getEventType()==UsageEvents.Event.MOVE_TO_FOREGROUND)) {
                        // "" makes the loop skip without a lookup, while "NULL" still goes through
                        // getPackageInfo.
                        topPackageName = "";
                    }
                }
                else{
                    topPackageName="NULL";
                }

            }
            else{
                topPackageName="NULL";
            }
        }
        else{
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                // Lollipop and above
                topPackageName = activityManager.getRunningAppProcesses().get(0).processName;
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                topPackageName = taskInfo.get(0).topActivity.getPackageName();
            }
        }
        return topPackageName;
    }

    /**
     * Schedule the alarm that will restart our thread in a little while
     */
    private void scheduleAlarm() {
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getAlarmIntent(this);

        long timeSinceBoot = SystemClock.elapsedRealtime();

        // Restart in 5 seconds
        if(DisplayUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            // ELAPSED_REALTIME does not wake the device. From KitKat on, set may be deferred, so
            // setExact is used to keep the 5 s restart.
            am.setExact(AlarmManager.ELAPSED_REALTIME, timeSinceBoot + 5000, pi);
        } else { // older
            am.set(AlarmManager.ELAPSED_REALTIME, timeSinceBoot + 5000, pi);
        }
    }

    /**
     * Cancel the alarm set to restart the thread
     */
    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getAlarmIntent(this);
        am.cancel(pi);
    }
}
