package de.caltaro.android;

import android.util.Log;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;

/**
 * Helper class for sending messages (aka breadcrumbs) to mobileapps logger library
 * Uses Sentry
 */
public class AndroidLogger {

    private static String TAG = AndroidLogger.class.getName();
    /**
     * Stays null until setFilesDir is called. Until then, breadcrumbs still reach Sentry but file
     * logging is skipped.
     */
    private static File ms_filesDir;

    private AndroidLogger() {
    }

    public static void setFilesDir(File filesDir) {
        ms_filesDir = filesDir;
    }

    /**
     * Adds a breadcrumb into the logging library
     *
     * @param category the category of the breadcrumb. Used to filter the breadcrumb on sentry
     * @param message the message to add to the breadcrumb
     * @param level the log level of the breadcrumb
     */
    public static void addBreadCrumb(String category, String message, String level) {

        // Level names are case-sensitive and must match a SentryLevel constant, such as "WARNING".
        // Any other name throws before anything is logged or written.
        SentryLevel actualLevel = SentryLevel.valueOf(level);
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setCategory(category);
        breadcrumb.setMessage(message);
        breadcrumb.setLevel(actualLevel);
        Sentry.addBreadcrumb(breadcrumb);

        writeLogToFile(category, level, message);
    }

    private static void writeLogToFile(String category, String logLevel, String message) {
        // Keeps only the text after the last dot: "de.caltaro.Foo" becomes "Foo". With no dot,
        // lastIndexOf gives -1, so the whole string is kept.
        String cropCategory = category.substring(category.lastIndexOf('.') + 1);
        if (ms_filesDir == null) {
            Log.d(TAG, "log dir is null");
            return;
        }

        File logDir = new File(ms_filesDir, "logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // Built per call, so each shortened category writes to its own file.
        RotatingFileLogger logger = new RotatingFileLogger(logDir, cropCategory);
        logger.write(logLevel, message);
    }
}
