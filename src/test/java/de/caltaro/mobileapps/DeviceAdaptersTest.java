/*
 * Robolectric tests for the device adapters: memory and thread monitoring, the device-admin
 * receiver, battery broadcasts, build and settings queries, location, connectivity, screen
 * orientation and vibration. Each test sets up Android system services through Robolectric
 * shadows. It then checks either the value an adapter returns or the calls recorded in Host.calls,
 * a list of strings such as "broadcastReceived[2, 2, 57]" filled by the Host shadows. Host.calls
 * is static and shared, so it is emptied before every test, and the recorded strings must match in
 * order.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.caltaro.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Battery.class, Host.Orientation.class})
public class DeviceAdaptersTest {
    // The Robolectric application is the context for every adapter and the handle for reaching
    // each service's shadow.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearHost() {
        // Without this, calls recorded by one test would show up in the next test's Host.calls
        // assertions.
        Host.calls.clear();
    }

    @Test
    public void memoryStateHeapSizesAndThreads() {
        ActivityMonitor monitor = new ActivityMonitor(app);
        // A fresh shadow ActivityManager reports no low memory. The same monitor must answer true
        // once the shadow's MemoryInfo is replaced, so it reads MemoryInfo on each call.
        assertFalse(monitor.isInLowMemoryState());
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(low);
        assertTrue(monitor.isInLowMemoryState());

        Runtime runtime = Runtime.getRuntime();
        // Used memory is total minus free, divided by 1048576 (1024 × 1024) to get whole
        // megabytes. The 16 MB tolerance below absorbs allocation between this reading and the
        // adapter's.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
        assertEquals(usedMB, ActivityMonitor.getJVMHeapAllocatedSizeInMB(), 16);
        // Robolectric's native heap is the JVM's used memory as well.
        assertEquals(usedMB, ActivityMonitor.getNativeHeapAllocatedSizeInMB(), 16);
        // activeThreads() must at least include the thread running the test.
        assertTrue(java.util.Arrays.asList(ActivityMonitor.activeThreads()).contains(Thread.currentThread()));
    }

    @Test
    public void deviceAdminWarnsAndIsDeclared() throws Exception {
        // onDisableRequested returns the warning text that is shown before the admin is disabled.
        assertEquals("Warning: Device Admin is going to be disabled!", new AdminReceiver().onDisableRequested(app, new Intent()));
        // The receiver must be declared in the manifest, guarded by BIND_DEVICE_ADMIN, with
        // android.app.device_admin meta-data pointing at a resource; here the resource is only
        // checked to be non-zero.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
        assertNotEquals(0, receiver.metaData.getInt("android.app.device_admin"));
    }

    @Test
    public void batteryBroadcastsReachTheHost() {
        AndroidBatteryInfoAdapter adapter = new AndroidBatteryInfoAdapter(app);
        // Constructing the adapter already registers it for ACTION_BATTERY_CHANGED, with no
        // separate start call.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == adapter && w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Broadcasts are delivered on the main looper, so it is idled before Host.calls is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The host gets status, plug type and level in that order. CHARGING and USB are both 2,
        // and the level is 57.
        assertEquals("[broadcastReceived[2, 2, 57]]", Host.calls.toString());

        // getBatteryLevel reads BATTERY_PROPERTY_CAPACITY from BatteryManager, not the last
        // broadcast. That is why 83 comes back although the broadcast said 57.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 83);
        assertEquals(83, AndroidBatteryInfoAdapter.getBatteryLevel(app));
    }

    @Test
    public void deviceInformation() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertTrue(AndroidDeviceInfoAdapter.getTimeFormat(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertFalse(AndroidDeviceInfoAdapter.getTimeFormat(app));

        ShadowBuild.setVersionSecurityPatch("2026-11-05");
        ShadowBuild.setManufacturer("Testo");
        ShadowBuild.setModel("T-915");
        ShadowBuild.setProduct("probe");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        // Build.SERIAL is a static field, so it is written by reflection. getCustomBuildVersion
        // reads the overridden system property.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "T915-0042");
        ShadowSystemProperties.override("ro.mediatek.version.release", "ALPS-T915");
        assertEquals("T915-0042", AndroidDeviceInfoAdapter.getSerialNumber());
        assertEquals("2026-11-05", AndroidDeviceInfoAdapter.getSystemSecurityPatch());
        assertEquals("Testo", AndroidDeviceInfoAdapter.getDeviceManufacturer());
        assertEquals("T-915", AndroidDeviceInfoAdapter.getDeviceModel());
        assertEquals("probe", AndroidDeviceInfoAdapter.getDeviceProduct());
        // getDeviceCpuAbi answers the first supported ABI, and an empty string when the list is
        // empty.
        assertEquals("arm64-v8a", AndroidDeviceInfoAdapter.getDeviceCpuAbi());
        ShadowBuild.setSupportedAbis(new String[0]);
        assertEquals("", AndroidDeviceInfoAdapter.getDeviceCpuAbi());
        assertEquals("ALPS-T915", AndroidDeviceInfoAdapter.getCustomBuildVersion());

        long uptime = AndroidDeviceInfoAdapter.getSystemUptimeMilliseconds();
        // Advancing the shadow clock by 5 s must raise the uptime by exactly 5000 ms, and the
        // value must equal elapsedRealtime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(uptime + 5000, AndroidDeviceInfoAdapter.getSystemUptimeMilliseconds());
        assertEquals(SystemClock.elapsedRealtime(), AndroidDeviceInfoAdapter.getSystemUptimeMilliseconds());

        // The developer option reads as off until ALWAYS_FINISH_ACTIVITIES is set to 1 in the
        // global settings.
        assertFalse(AndroidDeviceInfoAdapter.getDeveloperSettingAlwaysFinishActivities(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(AndroidDeviceInfoAdapter.getDeveloperSettingAlwaysFinishActivities(app));

        assertEquals(35, AppPermissions.getTargetSdkVersion());
    }

    @Test
    public void locationProvidersAndSettings() {
        LocationServiceAndroid location = new LocationServiceAndroid(app);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(location.isGpsProviderEnabled());
        assertFalse(location.isNetworkProviderEnabled());

        // areLocationServicesAvailable follows the device-wide location switch: it answers false
        // while GPS is still enabled.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertFalse(LocationServiceAndroid.areLocationServicesAvailable(app));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertTrue(LocationServiceAndroid.areLocationServicesAvailable(app));

        ShadowBuild.setVersionRelease("14");
        // openGpsSettings starts the location source settings from the application context, which
        // is why FLAG_ACTIVITY_NEW_TASK must be set.
        location.openGpsSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("14", location.getAndroidVersion());
    }

    @Test
    public void networkConnection() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric's default active network is connected. A DISCONNECTED network and no network
        // at all must both answer false.
        assertTrue(NetworkManager.hasNetworkConnection(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkManager.hasNetworkConnection(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkManager.hasNetworkConnection(app));
    }

    @Test
    public void orientationFollowsTheDisplayAndTheSensor() {
        Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
        // Rotations 90, 180, 270 and 0 degrees must map to 2, 4, 8 and 1 in that order. The loop
        // ends at rotation 0, so the display stands at 1 when the sensor part begins.
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270, Surface.ROTATION_0};
        int[] orientations = {2, 4, 8, 1};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(display).setRotation(rotations[i]);
            assertEquals(orientations[i], ScreenOrientationHelperAndroid.getCurrentOrientation(app));
        }

        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before registration, so the events sent below reach the
        // listener.
        shadowOf(sensors).addSensor(accelerometer);
        ScreenOrientationHelperAndroid.registerOrientationListener(app);
        float[][] readings = {
                {0, 9.8f, 0},   // upright: the orientation the display already has
                {9.8f, 0, 0},   // turned to landscape
                {9.8f, 0, 0},   // unchanged
                {0, 0, 9.8f},   // lying flat: unknown
                {-9.8f, 0, 0},  // inverted landscape
        };
        for (float[] values : readings) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        // Only a change to a known orientation reaches the host. The upright reading matches the
        // display's 1, and the repeated landscape and flat readings add nothing, so the five
        // readings yield exactly 2 and then 8.
        assertEquals("[nativeOnOrientationChanged[2], nativeOnOrientationChanged[8]]", Host.calls.toString());

        ScreenOrientationHelperAndroid.unregisterOrientationListener();
        // After unregistering, a further reading must not reach the host, and the count stays at
        // the two earlier calls.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals(2, Host.calls.size());
    }

    /** Robolectric records no vibration made through VibratorManager: this records what the app asks of it. */
    @Implements(VibratorManager.class)
    public static class Vibrations {
        /**
         * These fields are static so the test can read what the shadow instance received. They
         * keep the last vibration until it is overwritten.
         */
        static CombinedVibration effect;
        static VibrationAttributes attributes;

        @Implementation
        protected void vibrate(CombinedVibration effect, VibrationAttributes attributes) {
            // Records the arguments instead of vibrating, so both the effect and the usage can be
            // checked.
            Vibrations.effect = effect;
            Vibrations.attributes = attributes;
        }
    }

    @Test
    @Config(shadows = Vibrations.class)
    public void vibratesForTheGivenTimeWithAlarmUsage() {
        SoundControllerAndroid.vibrate(app, 300);
        // On the default SDK the adapter sends a mono effect of the given 300 ms with alarm usage
        // through VibratorManager.
        assertEquals(300, ((CombinedVibration.Mono) Vibrations.effect).getEffect().getDuration());
        assertEquals(VibrationAttributes.USAGE_ALARM, Vibrations.attributes.getUsage());

        // Below Android 12 the vibrator itself is asked, the alarm usage given as audio attributes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        SoundControllerAndroid.vibrate(app, 200);
        // ShadowVibrator keeps the duration and attributes of the last call to the system
        // Vibrator, here the 200 ms call made under SDK R.
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertEquals(200, vibrator.getMilliseconds());
        assertEquals(VibrationAttributes.USAGE_ALARM, ((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());
    }
}
