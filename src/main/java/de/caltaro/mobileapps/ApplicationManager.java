/*
 * Resolves the APK's package name, streams the file into a new PackageInstaller session and
 * commits it, then reports the outcome through report to the listener set with
 * setOnInstalledPackaged. A session that finishes is reported later on the main thread, through a
 * session callback filtered by session id. An IOException or SecurityException anywhere from
 * opening the file to committing is reported at once on the caller's thread. With no listener set,
 * outcomes are dropped.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Installs an APK without user interaction through a PackageInstaller session, which a device
 * owner app may do, and reports the outcome to the OnInstalledPackaged listener.
 */
public class ApplicationManager {
    /**
     * Return codes passed to OnInstalledPackaged.packageInstalled: a finished session maps its
     * success flag to one of these two, and a caught exception always gives INSTALL_FAILED.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;
    private static final String TAG = "ApplicationManager";

    private final Activity m_activity;
    /**
     * Read only when an outcome is reported, so a listener set after installPackage but before the
     * session finishes still receives it.
     */
    private OnInstalledPackaged m_onInstalledPackaged;

    public ApplicationManager(Activity activity) throws NoSuchMethodException {
        m_activity = activity;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        m_onInstalledPackaged = onInstalledPackaged;
    }

    /**
     * Writes the APK into a new session and commits it. The session's outcome is reported when it
     * finishes; an APK that can't be written into a session is reported as failed at once.
     */
    public void installPackage(File apkFile) throws IllegalAccessException, InvocationTargetException {
        PackageInfo archive = m_activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
        // Null when the file can't be parsed as an APK; the session is then created without an app
        // package name, and the listener receives null as the name.
        String packageName = archive != null ? archive.packageName : null;
        PackageInstaller installer = m_activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (packageName != null)
            params.setAppPackageName(packageName);
        try (InputStream in = new FileInputStream(apkFile)) {
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("package", 0, apkFile.length())) {
                    in.transferTo(out);
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out);
                }
                // Registered before commit so that a session which finishes quickly can't be
                // missed; the callback hears about every session of this installer, hence the id
                // check, and it runs on the main looper.
                installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                    @Override
                    public void onFinished(int finishedId, boolean success) {
                        if (finishedId != sessionId)
                            return;
                        // Unregistering here makes each install report once and keeps finished
                        // callbacks from piling up on the installer.
                        installer.unregisterSessionCallback(this);
                        report(packageName, success ? INSTALL_SUCCEEDED : INSTALL_FAILED);
                    }

                    @Override
                    public void onCreated(int id) {
                    }

                    @Override
                    public void onBadgingChanged(int id) {
                    }

                    @Override
                    public void onActiveChanged(int id, boolean active) {
                    }

                    @Override
                    public void onProgressChanged(int id, float progress) {
                    }
                }, new Handler(Looper.getMainLooper()));
                // The installer also sends the status here; the session callback above reports it.
                Intent status = new Intent(m_activity.getPackageName() + ".INSTALL_STATUS").setPackage(m_activity.getPackageName());
                // Using the session id as request code keeps each session's PendingIntent
                // separate, and FLAG_MUTABLE lets the installer add its status extras to the
                // broadcast.
                session.commit(PendingIntent.getBroadcast(m_activity, sessionId, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Installation of " + apkFile + " failed: " + e.getMessage());
            report(packageName, INSTALL_FAILED);
        }
    }

    private void report(String packageName, int returnCode) {
        if (m_onInstalledPackaged != null)
            m_onInstalledPackaged.packageInstalled(packageName, returnCode);
    }
}
