/*
 * Receives device-admin and lock-task callbacks from the system; each one only writes a debug log
 * line, except the disable request, which supplies a warning.
 */
package de.caltaro.mobileapps;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdminReceiver extends DeviceAdminReceiver {

    public static final String TAG = "AdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(TAG, "onEnabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text to the user to confirm before device admin is disabled.
        return "Warning: Device Admin is going to be disabled!";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        Log.d(TAG, "onLockTaskModeEntering");
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        Log.d(TAG, "onLockTaskModeExiting");
    }
}
