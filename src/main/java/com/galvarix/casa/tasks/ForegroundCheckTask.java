/*
 * Checks on a background thread whether this app's process is in the foreground. doInBackground
 * uses only the first Context. It scans the running process list for a foreground-importance entry
 * whose process name equals the package name.
 */
package com.galvarix.casa.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
    protected static final String TAG = ForegroundCheckTask.class.toString();

    @Override
    protected Boolean doInBackground(Context... params) {
        return isAppOnForeground(params[0]);
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list is reported as background rather than failing.
        if (appProcesses == null) {
            Log.d("ForegroundCheckTask", "Is in background");
            return false;
        }
        final String packageName = context.getPackageName();
        // Only an exact name match counts, so a process named other than the package is ignored
        // even when it is in the foreground.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                Log.d("ForegroundCheckTask", "Is in foreground");
                return true;
            }
        }
        Log.d("ForegroundCheckTask", "Is in background");
        return false;
    }
}
