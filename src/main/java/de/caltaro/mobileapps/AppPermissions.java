/*
 * Reports the device's running SDK level from Build.VERSION.SDK_INT, or -1 if reading it throws.
 */
package de.caltaro.mobileapps;

import android.os.Build;
import android.util.Log;

public class AppPermissions {

    public static int getTargetSdkVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            Log.d("AppPermissions", "Exception occured by getTargetSdkVersion():" + e.toString() + e.getCause());
            return -1;
        }
    }
}
