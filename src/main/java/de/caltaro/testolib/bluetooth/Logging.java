package de.caltaro.testolib.bluetooth;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * This class encapsulates the android logging. This eases implementation of the used android SDK API
 */
class Logging {
    /**
     * A message is written only if its level is at least the configured category. With
     * LOG_CAT_DEBUG, all three levels are written.
     */
    static final int LOG_CAT_DEBUG = 0;
    static final int LOG_CAT_WARNING = 1;
    static final int LOG_CAT_ERROR = 2;
    private final int m_nLoggingCategory;

    Logging(int nLoggingCategory) {
        m_nLoggingCategory = nLoggingCategory;
    }

    /**
     * log a debug message.
     *
     * @param strLogMessage the message to be logged.
     */
    void d(String strLogTag, String strLogMessage) {
        if (m_nLoggingCategory > LOG_CAT_DEBUG)
            return;
        Log.d(strLogTag, strLogMessage);
    }

    /**
     * log a warning message.
     *
     * @param strLogMessage the message to be logged.
     */
    void w(String strLogTag, String strLogMessage) {
        if (LOG_CAT_WARNING < m_nLoggingCategory)
            return;
        Log.w(strLogTag, strLogMessage);
    }

    /**
     * log an error message.
     *
     * @param strLogMessage the message to be logged.
     */
    void e(String strLogTag, String strLogMessage) {
        if (LOG_CAT_ERROR < m_nLoggingCategory)
            return;

        // Errors go through SentryLogcatAdapter instead of Log.e directly.
        SentryLogcatAdapter.e(strLogTag, strLogMessage);
    }
}
