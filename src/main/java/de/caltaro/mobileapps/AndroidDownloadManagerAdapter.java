/*
 * Connects Android app and firmware downloads to native code, which receives every result through
 * the static native callbacks. The constructor registers three receivers: one for system download
 * completion, one for an app-internal firmware-completed action and one for package installs. Each
 * receiver forwards its event to one of the native methods. The HTTP path runs on an AsyncTask. It
 * streams a POST response into an .apk under the app's external data directory and reports
 * whole-percent progress. It then broadcasts the internal action, so that
 * DownloadCompletedReceiver hands the file path to native code. The DownloadManager path enqueues
 * a Wi-Fi-only request, and when it finishes it opens an install prompt for the file.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.caltaro.android.AndroidUtils;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AndroidDownloadManagerAdapter {
    public static final String TAG = "AndroidDownloadManagerAdapter";
    /**
     * Action of the broadcast sent after an HTTP download; its receiver is registered not
     * exported, and the sender restricts the intent to this package.
     */
    private static final String ACTION_FIRMWARE_DOWNLOAD_COMPLETED = "firmware_download_completed";
    /**
     * Extra key for the absolute path of the downloaded file; the sender in startDownload and
     * DownloadCompletedReceiver must use the same key.
     */
    private static final String PARAM_PATH_TO_FIRMWARE_LOCATION = "path_firwmare_location";
    private DownloadManager mDownloadManager;
    private PackageManager mPackageManager;
    private Context mContext;
    /**
     * Lets downloadAndInstallAppByDownloadManagerRequest register its install-prompt receiver at
     * most once per adapter instance.
     */
    boolean m_bIsRegistered = false;


    /**
     * All three receivers are registered on the activity, and none is unregistered in this class.
     */
    public AndroidDownloadManagerAdapter(Activity activity) {
        this.mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.mPackageManager = activity.getPackageManager();
        this.mContext = activity;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new DownloadCompletedReceiver();
        // Download-completion broadcasts come from the system rather than from this app, so this
        // receiver is registered as exported.
        ContextCompat.registerReceiver(activity, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

        IntentFilter firmwareIntentFilter = new IntentFilter();
        firmwareIntentFilter.addAction(ACTION_FIRMWARE_DOWNLOAD_COMPLETED);
        BroadcastReceiver firmwareReceiver = new DownloadCompletedReceiver();
        // Only this app sends the firmware action, so this receiver is registered not exported.
        ContextCompat.registerReceiver(activity, firmwareReceiver, firmwareIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter appInstalledIntentFilter = new IntentFilter();
        appInstalledIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package: data URI, and a filter without this scheme would
        // not match them.
        appInstalledIntentFilter.addDataScheme("package");
        BroadcastReceiver appInstalledReceiver = new PackageAddedReceiver();
        ContextCompat.registerReceiver(activity, appInstalledReceiver, appInstalledIntentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Checks, if the control unit is allowed to install non market apps.
     */
    public boolean isNonMarketAppAllowed(Activity activity) {
        try {
            int result;
            // Only the value 1 counts as allowed; any other value, or a missing setting
            // (SettingNotFoundException), gives false.
            result = Settings.Secure.getInt(activity.getContentResolver(),"install_non_market_apps");
            if (result == 1) return true;
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Try to allow the control unit to install non market apps.
     */
    public void allowNonMarketApps(Activity activity) {
        DevicePolicyManager dPM =
                (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(activity, AdminReceiver.class);
        try {
            // Takes effect only if AdminReceiver holds the required admin rights; otherwise the
            // SecurityException is logged and the setting is left as it was.
            dPM.setSecureSetting(deviceAdmin, Settings.Secure.INSTALL_NON_MARKET_APPS, Integer.toString(1));
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            Log.d(TAG, "securityException caught");
        }
    }


    /**
     * Implemented in native code; these are the only channel through which this class reports
     * downloads, progress and installs.
     */
    private static native void appInstallationCompleted(Object packageName);
    private static native void firmwareDownloadCompleted(Object downloadPath);
    private static native void downloadProgressChanged(int progress);

    private static native void downloadCompleted(long lDownloadId);

    /**
     * Downloads an app with an HTTP POST request in a background task.
     * @param apkName Name of the apk without the .apk extension
     */
    public void downloadAppByHttpClient(String fullAppDownloadPath, String apkName, Map<String, String> header) {
        Log.d(TAG, "download App via Http Client " + apkName + " @ " + fullAppDownloadPath);
        DownloadByHttpClientTask taskDownload = new DownloadByHttpClientTask(fullAppDownloadPath, apkName, header);
        // Returns at once. Progress reaches native code through downloadProgressChanged, and
        // completion through the firmware broadcast, or through firmwareDownloadCompleted with an
        // empty path on IOException.
        taskDownload.execute();
    }

    public class DownloadByHttpClientTask extends AsyncTask<String, Integer, String> {

        String m_fullAppDownloadPath;
        String m_apkName;
        Map<String, String> m_header;

        DownloadByHttpClientTask(String fullAppDownloadPath, String apkName, Map<String, String> header) {
            Log.d(TAG, "DownloadByHttpClientTask constructor call");
            this.m_fullAppDownloadPath = fullAppDownloadPath;
            this.m_apkName = apkName;
            this.m_header = header;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The whole download runs on the task's background thread; the returned value is not
            // used.
            startDownload();
            return null;
        }


        public void startDownload(){
            Log.d(TAG, "download App " + m_apkName + " @ " + m_fullAppDownloadPath);
            // The file ends up at <external app data dir>/downloadedApps/<apkName>/<apkName>.apk,
            // and the folder is created first if it is missing.
            String downloadedAppsDir = AndroidUtils.getExternalStorageAppDataDirectory(mContext) + "/downloadedApps";

            File downloadedAppsDirDir = new File(downloadedAppsDir + "/" + m_apkName);
            if (!downloadedAppsDirDir.exists()) {
                Log.d(TAG, "make directory");
                downloadedAppsDirDir.mkdirs();
            }


            try {

                File newFile = new File(downloadedAppsDir + "/" + m_apkName + "/" + m_apkName + ".apk");
                // Removes any earlier copy before the new response body is written.
                if (newFile.exists()) newFile.delete();

                HttpResponse response = post(m_fullAppDownloadPath, m_header);

                FileOutputStream fos =
                        SentryFileOutputStream.Factory.create(new FileOutputStream(newFile), newFile);

                InputStream in = response.getEntity().getContent();

                byte[] buffer = new byte[8192];
                int len = 0;
                long current = 0;
                int previous = 0;
                // The entity's declared length serves as the 100 % mark for the progress
                // calculation.
                long totalLength = response.getEntity().getContentLength();
                while ((len = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    current += len;
                    // The inner loop reports every whole percent once and in order, even when a
                    // single read jumps several. Example: with totalLength 200000, a first read of
                    // 8192 bytes gives 819200 / 200000 = 4, so callbacks 1, 2, 3 and 4 fire.
                    long percentage = current * 100 / totalLength;
                    while(percentage > previous){
                        downloadProgressChanged(++previous);
                    }
                }
                fos.close();
                in.close();
                Log.d(TAG, "Download finished!");

                // Completion goes out as a broadcast rather than a direct native call, so
                // DownloadCompletedReceiver delivers it on the main thread.
                Intent intent = new Intent();
                intent.setAction(ACTION_FIRMWARE_DOWNLOAD_COMPLETED);
                // Limits delivery to this app, which matches the receiver that is registered not
                // exported.
                intent.setPackage(mContext.getPackageName());
                intent.putExtra(PARAM_PATH_TO_FIRMWARE_LOCATION, newFile.getAbsolutePath());
                Log.d(TAG, "file size: "+ String.valueOf(newFile.length()));
                Log.d(TAG, "absolute Path: "+ newFile.getAbsolutePath());
                Log.d(TAG, "uri: "+ Uri.fromFile(newFile).toString());
                mContext.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                // The host waits for completion: an empty path tells it that nothing was downloaded.
                firmwareDownloadCompleted("");
            }
        }

        /**
         * Each call uses a new client and cookie store. The request is sent only when header is
         * non-null, and every header entry is added to it. The response is returned whatever its
         * status code, and a null header returns null without sending anything.
         */
        public HttpResponse post(String url, Map<String, String> header) throws IOException {
            HttpClient httpclient = new DefaultHttpClient();

            CookieStore cookieStore = new BasicCookieStore();
            HttpContext httpContext = new BasicHttpContext();
            // Cookies set during this request are kept in the per-request context.
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpPost httppost = new HttpPost(url);
            if (header != null)
            {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    httppost.addHeader(key, value);
                }

                HttpResponse response = httpclient.execute(httppost, httpContext);
                Log.d(TAG, "Content-Length: " + response.getLastHeader("Content-Length"));

                Log.d(TAG, "HTTP Response Status Code: "
                        + response.getStatusLine().getStatusCode());

                return response;
            }
            return null;
        }
    }

    /**
     * Download App over the DownloadManager Request and Call the install Intent after the Download completed-
     * @param appDownloadPath Full Download Path
     * @param apkName Name of the apk without the .apk extension
     */

    public long downloadAndInstallAppByDownloadManagerRequest(String appDownloadPath, String apkName) {

        // The relative path is built from the app data directory; the absolute paths prepend the
        // external storage root to it.
        String downloadedAppsDirRelative = AndroidUtils.getExternalStorageAppDataDirectoryRelative(mContext) + "/downloadedApps";
        String downloadedAppsDir = Environment.getExternalStorageDirectory() + downloadedAppsDirRelative;
        String fileNameAPkRelative = downloadedAppsDirRelative + "/" + apkName + "/" + apkName + ".apk";
        String fileNameAPk = Environment.getExternalStorageDirectory() + fileNameAPkRelative;

        // Creates the per-apk folder if it is missing; otherwise it deletes an earlier apk at the
        // destination.
        File downloadedAppsDirDir = new File(downloadedAppsDir + "/" + apkName);
        if (!downloadedAppsDirDir.exists()) {
            downloadedAppsDirDir.mkdirs();
        } else {
            File apk = new File(fileNameAPk);
            if (apk.exists()) apk.delete();
        }

        long lDownloadId;
        DownloadManager.Request request =
                new DownloadManager.Request(
                        Uri.parse(appDownloadPath));
        // The download waits until a Wi-Fi connection is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setDestinationUri(Uri.parse("file://" + fileNameAPk));

        // The returned id identifies the download in DownloadManager and in its completion
        // broadcast.
        lDownloadId = mDownloadManager.enqueue(request);


        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // The receiver reacts to every completion broadcast, not only this download's, and
                // a missing id extra defaults to 0.
                long lReferenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                // DownloadManager returns a null URI for a download that did not succeed, and in
                // that case no install prompt is shown.
                Uri uri = mDownloadManager.getUriForDownloadedFile(lReferenceId);
                String mime = mDownloadManager.getMimeTypeForDownloadedFile(lReferenceId);
                // The DATA column holds a filesystem path, which AndroidUtils.getFileUri turns
                // back into a URI for the install intent.
                String[] proj = { MediaStore.Files.FileColumns.DATA };
                Cursor cursor = null;

                if(uri != null) {
                    cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
                }

                if(null != cursor) {
                    try {
                        if(cursor.moveToFirst()){
                            int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                            String filepath = cursor.getString(index);

                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK is required because the activity is started from a receiver
                            // context; the read grant lets the installer open the file URI.
                            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            promptInstall.setDataAndType(AndroidUtils.getFileUri(mContext, filepath), mime);
                            mContext.startActivity(promptInstall);
                        }
                    } finally {
                        // The cursor is closed even if startActivity throws.
                        cursor.close();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        if (m_bIsRegistered == false) {
            m_bIsRegistered = true;
            ContextCompat.registerReceiver(mContext, onComplete, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        return lDownloadId;

    }

    private class DownloadCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both receivers use this class, but each filter matches only one action, so each
            // instance runs only one branch.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long lDownloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query();
                // The query has no filter, so it covers all downloads; the status of the first row
                // is read and not used, and native code is notified either way.
                Cursor c = mDownloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    c.getInt(columnIndex);
                }
                c.close();
                downloadCompleted(lDownloadId);
            } else if (ACTION_FIRMWARE_DOWNLOAD_COMPLETED.equals(action)) {
                Log.d(TAG, "ACTION_FIRMWARE_DOWNLOAD_COMPLETED received");
                String downloadPath = intent.getStringExtra(PARAM_PATH_TO_FIRMWARE_LOCATION);
                Log.d(TAG, "downloadPath " + downloadPath);
                // The path is null if the extra is missing, and empty after a failed HTTP
                // download.
                firmwareDownloadCompleted(downloadPath);
            }
        }
    }


    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                // The installed package is found from its UID; -1 is the fallback when the extra
                // is absent.
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

                // name of the installed package
                String pack = mPackageManager.getNameForUid(uid);
                // This line logs this app's own package name; the installed package is logged on
                // the next line.
                Log.d(TAG, "App '" + context.getApplicationInfo().packageName + "'installed completely!");
                Log.d(TAG, "App installed: " + pack);

                appInstallationCompleted(pack);
            }
        }
    }


    /**
     * Returns this app's versionCode, or -1 if the package lookup fails.
     */
    private int getCurrentVersionCode() {
        int nReturn =  -1;
        try {
            nReturn = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return nReturn;
    }
}
