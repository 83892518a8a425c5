/*
 * Robolectric tests of AndroidKioskModeAdapter's static kiosk-mode functions, run with and without
 * the app as device owner. The allowed packages live in the static list mAllowedPackages, which
 * outlives a test, so setUp empties it. Without device ownership the list is kept but kiosk mode
 * stays off. As device owner, initKioskMode puts the app's own package first, hands the list to
 * DevicePolicyManager as lock-task packages, and setKioskMode takes effect only after a delay of
 * main-looper time.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidKioskModeAdapterTest {
    private Activity activity;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        AndroidKioskModeAdapter.mAllowedPackages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dpm = activity.getSystemService(DevicePolicyManager.class);
        // The admin component that the device-owner test registers and later expects to be
        // deactivated by resetDeviceOwner.
        admin = new ComponentName(activity, AdminReceiver.class);
    }

    private void enterKioskMode(boolean enabled) {
        AndroidKioskModeAdapter.setKioskMode(activity, enabled);
        // Idling a full second lets the delayed switch run before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void withoutDeviceOwnerNothingHappens() {
        AndroidKioskModeAdapter.addAllowedPackage("com.example.tool");
        AndroidKioskModeAdapter.initKioskMode(activity);
        assertArrayEquals(new String[]{"com.example.tool"}, AndroidKioskModeAdapter.getAllowedPackages());
        enterKioskMode(true);
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(activity));
    }

    @Test
    public void asDeviceOwnerTheAllowedPackagesAreLockedInAndKioskModeFollows() {
        // Makes the shadow report this admin as device owner, the precondition for lock-task
        // packages and kiosk mode.
        shadowOf(dpm).setDeviceOwner(admin);
        AndroidKioskModeAdapter.addAllowedPackage("com.example.tool");
        AndroidKioskModeAdapter.initKioskMode(activity);
        // The app's own package comes first, ahead of the one added before initKioskMode.
        String[] allowed = {activity.getPackageName(), "com.example.tool"};
        assertArrayEquals(allowed, AndroidKioskModeAdapter.getAllowedPackages());
        assertArrayEquals(allowed, dpm.getLockTaskPackages(admin));

        AndroidKioskModeAdapter.setKioskMode(activity, true);
        // At 900 ms the switch has not happened yet; after 100 ms more, one second in all, the
        // activity is in kiosk mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AndroidKioskModeAdapter.isActivitiyInKioskMode(activity));
        enterKioskMode(false);
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(activity));

        // Returns true, and afterwards the admin is no longer active.
        assertTrue(AndroidKioskModeAdapter.resetDeviceOwner(activity));
        assertFalse(dpm.isAdminActive(admin));
    }
}
