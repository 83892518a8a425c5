/*
 * Forwards battery state to native code: each ACTION_BATTERY_CHANGED broadcast is unpacked into
 * status, plug source and level, which are passed to the native broadcastReceived.
 */
package de.caltaro.mobileapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.core.content.ContextCompat;

public class AndroidBatteryInfoAdapter extends BroadcastReceiver {

    public static final String TAG = "AndroidBatteryInfoAdapter";

    public AndroidBatteryInfoAdapter(Context context) {

        // Registration happens in the constructor; since this broadcast is sticky, onReceive runs
        // soon after with the current state.
        ContextCompat.registerReceiver(context ,this,
                new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent batteryStatus) {
        // Missing extras default to level 0 and to -1 for status and plug.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        broadcastReceived(status, chargePlug, level);
    }

    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Returns the charge as a percentage from BatteryManager, independent of broadcasts.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private static native void broadcastReceived(int status, int chargePlug, int level);
}
