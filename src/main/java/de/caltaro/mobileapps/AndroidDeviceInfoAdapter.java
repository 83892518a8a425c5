/*
 * Static accessors that hand device and system properties to callers, mostly straight from Build
 * fields, with a breadcrumb recorded for the clock format and for failures. Reflective and
 * settings lookups fall back to "" or false instead of throwing.
 */
package de.caltaro.mobileapps;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;

import de.caltaro.android.AndroidUtils;

public class AndroidDeviceInfoAdapter {

    public static final String TAG = "AndroidDeviceInfoAdapter";

    public static boolean getTimeFormat(Context context){

        // Each call records an INFO breadcrumb naming the format found, which AndroidLogger also
        // writes to its log file when a files directory is set.
        boolean result = DateFormat.is24HourFormat(context);
        if(result) {
            AndroidUtils.addBreadCrumb(TAG, "is 24h format", AndroidUtils.LogLevel.INFO);
        }
        else {
            AndroidUtils.addBreadCrumb(TAG, "is 12h format", AndroidUtils.LogLevel.INFO);
        }
        return result;
    }

    public static String getSerialNumber(){
        return Build.SERIAL;
    }

    public static String getSystemSecurityPatch(){
        return Build.VERSION.SECURITY_PATCH;
    }

    public static String getDeviceManufacturer(){
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    public static String getDeviceProduct(){
        return Build.PRODUCT;
    }

    public static String getDeviceCpuAbi() {
        // The first entry is the preferred ABI; an empty array gives "".
        if (Build.SUPPORTED_ABIS.length > 0)
            return Build.SUPPORTED_ABIS[0];

        return "";
    }

    public static String getCustomBuildVersion() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // Calls the hidden SystemProperties.get(String) through reflection; any failure, such
            // as the class or method being absent, gives "" and a WARNING breadcrumb.
            return (String) c.getMethod("get", String.class).invoke(null, "ro.mediatek.version.release");
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.addBreadCrumb(TAG, "Error in getCustomBuildVersion: " + e.getMessage(), AndroidUtils.LogLevel.WARNING);
            return "";
        }
    }

    public static long getSystemUptimeMilliseconds() {
        return SystemClock.elapsedRealtime();
    }

    public static boolean getDeveloperSettingAlwaysFinishActivities(Context context) {
        boolean result = false;
        try {
            // A nonzero value means the setting is on; if the setting is not found, the method
            // keeps false.
            result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES) != 0;
        } catch (Settings.SettingNotFoundException e) {
            AndroidUtils.addBreadCrumb(TAG, "Could not start lock task:" + e.getMessage(), AndroidUtils.LogLevel.WARNING);
            e.printStackTrace();
        }
        return result;
    }
}
