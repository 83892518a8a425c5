/*
 * Controls lock-task kiosk mode, which is possible only while this app is device owner. Callers
 * build a static list of allowed packages. initKioskMode puts the app's own package first, hands
 * the list to the device policy manager, and disables the keyguard and the status bar. Packages
 * added later take effect only when initKioskMode runs again. setKioskMode starts or stops the
 * lock task depending on the current state, and starts go through tryLockTask, which retries on
 * the main looper. resetDeviceOwner gives up device ownership and the admin role.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import de.caltaro.android.AndroidUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

public class AndroidKioskModeAdapter {

    public static final String TAG = "AndroidKioskModeAdapter";

    /**
     * Static and shared across all callers; addAllowedPackage does not check for duplicates.
     */
    public static ArrayList<String> mAllowedPackages = new ArrayList<>();


    private static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a package to the allowed packages.
     *
     * @param packageID name of the package
     */
    public static void addAllowedPackage(String packageID) {
        AndroidUtils.addBreadCrumb(TAG, "Allowing package: " + packageID, "INFO");
        mAllowedPackages.add(packageID);
    }


    /**
     * getter method for allowed Packages
     *
     * @return String[] of allowed packages
     */
    public static String[] getAllowedPackages() {
        // Returns a new array snapshot, so later additions do not change an array already handed
        // out.
        return mAllowedPackages.toArray(new String[0]);
    }

    /**
     * Checks if the app is running in DeviceOwnerMode and kiosk mode is possible
     *
     * @return true when this app is an device owner
     */
    public static boolean isDeviceOwnerApp(Context context) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isDeviceOwnerApp(context.getPackageName());
    }


    public static void initKioskMode(Activity activity) {

        if (isDeviceOwnerApp(activity)) {


            AndroidUtils.addBreadCrumb(TAG, "This app is Device Owner!", "INFO");
            // The app's own package is added at most once and always at the front, so it stays
            // allowed to lock.
            if (!mAllowedPackages.contains(activity.getPackageName()))
                mAllowedPackages.add(0, activity.getPackageName());


            ComponentName deviceAdmin = new ComponentName(activity, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Replaces the whole lock-task allow-list with the list's current contents.
            dpm.setLockTaskPackages(deviceAdmin, getAllowedPackages());
            dpm.setKeyguardDisabled(deviceAdmin, true);
            dpm.setStatusBarDisabled(deviceAdmin, true);

            try {
                // If hiding first-use hints fails, the error is only logged; the keyguard and
                // status bar changes above stay in place.
                dpm.setSecureSetting(deviceAdmin, Settings.Secure.SKIP_FIRST_USE_HINTS, Integer.toString(1));
            }
            catch (SecurityException securityException){
                securityException.printStackTrace();
                AndroidUtils.addBreadCrumb(TAG, "Error in getCustomBuildVersion: " + securityException.getMessage(), "WARNING");
            }
        }
    }


    /**
     * Enables or disables kiosk mode.
     *
     * @param enabled enable or disable kiosk mode
     */
    public static void setKioskMode(Activity activity, boolean enabled) {

        if (isDeviceOwnerApp(activity)) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Acts only on a real change: enabling while already locked, or disabling while not
            // locked, does nothing.
            if (enabled && !am.isInLockTaskMode()) {

                AndroidUtils.addBreadCrumb(TAG, "PackageName: " + activity.getPackageName(), "INFO");
          // not yet in kiosk mode
                tryLockTask(activity, 0);

            } else if (!enabled && am.isInLockTaskMode()) {

             activity.stopLockTask();

            }
        } else {
            AndroidUtils.addBreadCrumb(TAG, "kiosk mode unavailable, because this app is no device owner", "INFO");
        }
    }


    /**
     * Called with 0, it makes up to eleven attempts (counts 0 to 10), each one second after the
     * previous failure; at count 11 it returns without posting.
     */
    public static void tryLockTask(Activity activity, int nNumberOfTries) {
        // retries starting the lock task every second, at most ten more times
        if (nNumberOfTries > 10) {
            return;
        }
         // Posting to the main looper runs startLockTask on the UI thread whichever thread calls
         // this, and even the first attempt waits one second.
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
             @Override
             public void run() {
                 try {
                     AndroidUtils.addBreadCrumb(TAG, "Enabling lock mode", "INFO");
                     activity.startLockTask();
                 } catch (Exception ex) {
                     AndroidUtils.addBreadCrumb(TAG, "Could not start lock task:" + ex.getMessage(), "WARNING");
                     SentryLogcatAdapter.e(TAG, Log.getStackTraceString(ex));
                     tryLockTask(activity, nNumberOfTries + 1);
                 }
             }
        }, 1000);
    }

    public static boolean isActivitiyInKioskMode(Activity activity){
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isInLockTaskMode();
    }


    /**
     * Returns true once the steps run without an exception, including when there was nothing to
     * clear. It returns false when no DevicePolicyManager is available or any exception occurs.
     */
    public static boolean resetDeviceOwner(Context context) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);

            if (dpm == null) {
                AndroidUtils.addBreadCrumb(TAG, "resetDeviceOwner failed: DevicePolicyManager unavailable", "WARNING");
                return false;
            }

            if (dpm.isDeviceOwnerApp(context.getPackageName())) {
                // Device ownership is cleared before the active admin is removed.
                dpm.clearDeviceOwnerApp(context.getPackageName());
            }

            if (dpm.isAdminActive(deviceAdmin)) {
                dpm.removeActiveAdmin(deviceAdmin);
            }

            AndroidUtils.addBreadCrumb(TAG, "resetDeviceOwner executed", "INFO");
            return true;
        } catch (SecurityException securityException) {
            AndroidUtils.addBreadCrumb(TAG, "resetDeviceOwner security exception: " + securityException.getMessage(), "WARNING");
            SentryLogcatAdapter.e(TAG, Log.getStackTraceString(securityException));
        } catch (Exception exception) {
            AndroidUtils.addBreadCrumb(TAG, "resetDeviceOwner failed: " + exception.getMessage(), "WARNING");
            SentryLogcatAdapter.e(TAG, Log.getStackTraceString(exception));
        }

        return false;
    }
}
