/*
 * Robolectric tests for AndroidPackageManagerAdapter's static helpers: package queries against a
 * shadow package manager, installs started by intents, silent installs through PackageInstaller
 * sessions, clearing app data, and enabling system apps as device owner. What the adapter reports
 * to the host is read from Host.calls, with Host.Packages installed as a shadow. Both Host.calls
 * and FileProviderCache are cleared before every test. Tests that parse a file use the APK the
 * build writes to target/app.ap_, so the package name and version code they expect are this app's
 * own.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import de.caltaro.FileProviderCache;
import de.caltaro.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Packages.class)
public class AndroidPackageManagerAdapterTest {
    /** An APK that the build makes: the app's own resources and manifest. */
    private static final String APK = new File("target/app.ap_").getAbsolutePath();
    private Activity activity;

    @Before
    public void setUp() {
        Host.calls.clear();
        FileProviderCache.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers a package with the shadow; the label goes in nonLocalizedLabel, which
     * getAppNameByPackageName is expected to return.
     */
    private void install(String packageName, int versionCode, String versionName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Registers an activity able to answer the action for the scheme: handle(ACTION_VIEW, "https")
     * adds com.example.https.Main. The DEFAULT category is needed because implicit activity starts
     * resolve only filters that carry it.
     */
    private void handle(String action, String scheme) {
        ComponentName handler = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        // The filter is attached to an activity, so the activity is added first.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void packageQueries() {
        install("com.example.tool", 42, "4.2", "Probe Tool");
        assertTrue(AndroidPackageManagerAdapter.isAppInstalled(activity, "com.example.tool"));
        assertFalse(AndroidPackageManagerAdapter.isAppInstalled(activity, "com.example.missing"));
        // Each query has its own answer for a missing package: 0 for the version code, null for
        // the version name, and an empty string for the label.
        assertEquals(42, AndroidPackageManagerAdapter.getVersionCodeOfApp(activity, "com.example.tool"));
        assertEquals(0, AndroidPackageManagerAdapter.getVersionCodeOfApp(activity, "com.example.missing"));
        assertEquals("4.2", AndroidPackageManagerAdapter.getPackageVersion(activity, "com.example.tool"));
        assertNull(AndroidPackageManagerAdapter.getPackageVersion(activity, "com.example.missing"));
        // Without a package name, the version of the running app itself is returned.
        assertEquals("15.9.2.65275", AndroidPackageManagerAdapter.getPackageVersion(activity));
        assertEquals("Probe Tool", AndroidPackageManagerAdapter.getAppNameByPackageName(activity, "com.example.tool"));
        assertEquals("", AndroidPackageManagerAdapter.getAppNameByPackageName(activity, "com.example.missing"));
        assertTrue(AndroidPackageManagerAdapter.listInstalledPackages(activity).stream().anyMatch(p -> p.packageName.equals("com.example.tool")));

        // Read from the APK file on disk, not from an installed package.
        assertEquals(652753, AndroidPackageManagerAdapter.getVersionCodeFromAppFile(activity, APK));
        assertEquals("de.caltaro.smartprobesappgen2", AndroidPackageManagerAdapter.getPackageNameFromAppFile(activity, APK));
    }

    @Test
    public void installsByTheUserGoThroughTheInstallerOrTheStore() {
        // The intent is typed with the APK MIME type so an installer can take it.
        AndroidPackageManagerAdapter.userInstallAppFromFile(activity, "file:///sdcard/tool.apk");
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        String apk = new File(activity.getFilesDir(), "tool.apk").getPath();
        // With the check on, starting an activity that nothing resolves fails. installAppFromFile
        // then answers false, and it answers true once a handler for the content scheme exists.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(AndroidPackageManagerAdapter.installAppFromFile(activity, apk));

        handle(Intent.ACTION_INSTALL_PACKAGE, "content");
        assertTrue(AndroidPackageManagerAdapter.installAppFromFile(activity, apk));
        Intent install = shadowOf(activity).getNextStartedActivity();
        // A file in the app's files directory is exposed under the fileprovider authority, in its
        // "files" path, and the receiver is granted read access to it.
        assertEquals("content://de.caltaro.smartprobesappgen2.fileprovider/files/tool.apk", install.getData().toString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        handle(Intent.ACTION_VIEW, "https");
        AndroidPackageManagerAdapter.downloadAppFromMarket(activity, "com.example.tool");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tool", shadowOf(activity).getNextStartedActivity().getDataString());
        handle(Intent.ACTION_VIEW, "market");
        AndroidPackageManagerAdapter.downloadAppFromMarket(activity, "com.example.tool");
        assertEquals(Uri.parse("market://details?id=com.example.tool"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Robolectric's sessions succeed on commit: here the test answers for the system's installer. */
    @Implements(PackageInstaller.Session.class)
    public static class CommittedSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Stores the receiver in the shadow's private field without reporting, so the session
            // stays open until setSessionSucceeds or setSessionFails reports through it. The field
            // name must match the shadow's own.
            ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
        }
    }

    @Test
    @Config(shadows = CommittedSession.class)
    public void silentInstallReportsTheSessionsOutcome() {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        AndroidPackageManagerAdapter.silentInstallAppFromFile(activity, APK, false);
        AndroidPackageManagerAdapter.silentInstallAppFromFile(activity, APK, false);
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Each call opens its own session.
        assertEquals(2, sessions.size());
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        shadowOf(installer).setSessionFails(sessions.get(1).getSessionId());
        // Idling delivers both outcomes: the first session reports the package name with true, the
        // second with false.
        shadowOf(Looper.getMainLooper()).idle();
        // An APK that can't be read into a session fails at once.
        AndroidPackageManagerAdapter.silentInstallAppFromFile(activity, APK + ".missing", false);
        assertEquals("[silentAppInstallationCompleted[de.caltaro.smartprobesappgen2, true], "
                + "silentAppInstallationCompleted[de.caltaro.smartprobesappgen2, false], "
                + "silentAppInstallationCompleted[null, false]]", Host.calls.toString());
    }

    @Test
    @Config(shadows = CommittedSession.class)
    public void aLongSilentInstallWithRestartKeepsOneLaunchPending() throws Exception {
        AndroidPackageManagerAdapter.silentInstallAppFromFile(activity, APK, true);
        // The restart thread re-arms every 1.5 s: three passes.
        Thread.sleep(3200);
        // Although the launch is armed on each pass, only one alarm is scheduled.
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Failing the session ends the pending install before the test ends.
        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearingDataKeepsTheLogsButTheirRotatedCopies() throws Exception {
        File external = activity.getExternalFilesDir(null);
        File logs = new File(external, "logs");
        logs.mkdirs();
        // Files spread over the files, cache and external directories, and three files in logs,
        // two of them rotated copies with a number in the name.
        for (File file : new File[]{new File(activity.getFilesDir(), "settings.json"), new File(activity.getCacheDir(), "c.tmp"),
                new File(external, "export/report.pdf"), new File(logs, "Probe_java.log"), new File(logs, "base.1.log"), new File(logs, "base.log.2")}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        AndroidPackageManagerAdapter.clearApplicationDataExceptLogs(activity);

        assertFalse(new File(activity.getFilesDir(), "settings.json").exists());
        assertFalse(new File(activity.getCacheDir(), "c.tmp").exists());
        assertFalse(new File(external, "export").exists());
        // Of the logs only Probe_java.log is left; base.1.log and base.log.2 are deleted like the
        // rest.
        assertEquals("[Probe_java.log]", java.util.Arrays.toString(logs.list()));

        // A null directory gives false rather than an exception.
        assertFalse(AndroidPackageManagerAdapter.deleteDir(null));
        File tree = new File(activity.getCacheDir(), "a/b");
        tree.mkdirs();
        // Removes a directory that still holds a subdirectory, and the directory itself.
        assertTrue(AndroidPackageManagerAdapter.deleteDir(tree.getParentFile()));
        assertFalse(tree.getParentFile().exists());
    }

    @Test
    public void systemAppsAreEnabledAsDeviceOwner() {
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        // The adapter enables system apps through DevicePolicyManager, which needs this app as
        // device owner; the shadow records which apps were enabled.
        shadowOf(dpm).setDeviceOwner(new ComponentName(activity, AdminReceiver.class));
        AndroidPackageManagerAdapter.enableSystemApp(activity, "com.android.camera2");
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.camera2"));
    }
}
