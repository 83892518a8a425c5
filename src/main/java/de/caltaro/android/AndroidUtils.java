/*
 * Collects static Android helpers used by the other classes: file Uris for sharing through a
 * FileProvider, the app's directory on external storage, breadcrumb logging forwarded to
 * AndroidLogger, and window inset queries for system bars, display cutout and keyboard. The inset
 * methods read the decor view's root insets and return zeros when the window, decor view or insets
 * are not available. LogLevel holds the level strings passed to addBreadCrumb, which AndroidLogger
 * maps by name onto SentryLevel values.
 */
package de.caltaro.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;

public class AndroidUtils {

    public static final int ANDROID_KITKAT = 19;
    public static final int ANDROID_LOLLIPOP = 21;
    public static final int ANDROID_M = 23;
    public static final int ANDROID_N = 24;
    public static final int ANDROID_O = 26;
    public static final int ANDROID_P = 28;
    public static final int ANDROID_Q = 29;


    /**
     * True unless the string literal is empty or "OFF"; with the literal as written it is true.
     */
    public static final boolean USE_SENTRY = !"0.14.2".equals("") && !"0.14.2".equals("OFF");

    private AndroidUtils() {
    }

    public static boolean isFileProviderNeeded(Context context) {
        return true;
    }

    /**
     * The authority is the package name plus ".fileprovider", e.g. "com.example.app.fileprovider";
     * it has to match the provider declared for the app, or FileProvider.getUriForFile throws.
     */
    public static String fileProviderAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Returns a Uri for the given path, via FileProvider when needed.
     * FileProvider.getUriForFile takes a File object, so the path is converted to one.
     */
    public static Uri getFileUri(Context context, String path) {
        if (isFileProviderNeeded(context)) {
            return FileProvider.getUriForFile(context, fileProviderAuthority(context), new File(path));
        }

        return Uri.parse(path.toLowerCase().startsWith("file://") ? path : "file://" + path);
    }

    /**
     * Compared to getFileUri(Context context, string path) this method takes a File object.
     */
    public static Uri getFileUri(Context context, File file) {
        if (isFileProviderNeeded(context)) {
            return FileProvider.getUriForFile(context, fileProviderAuthority(context), file);
        }

        return Uri.fromFile(file);
    }

    public static String getExternalStorageAppDataDirectory(Context context) {
        return Environment.getExternalStorageDirectory() + getExternalStorageAppDataDirectoryRelative(context);
    }

    public static String getExternalStorageAppDataDirectoryRelative(Context context) {
        return "/Android/data/" + context.getPackageName();
    }

    public static void addBreadCrumb(String category, String message, String level) {
        AndroidLogger.addBreadCrumb(category, message, level);
    }

    // Combined system bar and display cutout insets as [left, top, right, bottom].
    public static int[] getInsets(Activity activity)
    {
        // [0] left, [1] top, [2] right, [3] bottom
        int[] marginInsets = new int[]{0, 0, 0, 0};
        View content = null;

        Window window = activity.getWindow();
        if (window != null)
            content = window.getDecorView();

        WindowInsets rootWindowInsets = null;
        // getRootWindowInsets is null while the decor view is not attached to a window, and then
        // the zero array is returned.
        if (content != null)
            rootWindowInsets = content.getRootWindowInsets();

        if (content != null && rootWindowInsets != null) {
            // Combining both types takes, per side, the larger of the two, so a cutout taller than
            // the status bar sets the top value.
            Insets insets = rootWindowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            marginInsets[0] = insets.left;
            marginInsets[1] = insets.top;
            marginInsets[2] = insets.right;
            marginInsets[3] = insets.bottom;
        }

        return marginInsets;
    }

    // Bottom inset of the onscreen keyboard (ime()).
    public static int getImeInsetBottom(Activity activity)
    {
        if (activity == null)
            return 0;

        Window window = activity.getWindow();
        if (window == null)
            return 0;

        View content = window.getDecorView();
        if (content == null)
            return 0;

        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(content);
        if (rootInsets == null)
            return 0;

        // Only the bottom edge is used; it is 0 while the keyboard is hidden.
        return rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
    }

    public class LogLevel {
        public static final String DEBUG = "DEBUG";
        public static final String ERROR = "ERROR";
        public static final String WARNING = "WARNING";
        public static final String INFO = "INFO";
        public static final String FATAL = "FATAL";
    }
}
