/*
 * Writes log messages only when their severity reaches the minimum category passed to the
 * constructor. Debug and warning go to logcat, and errors go through the Sentry logcat adapter.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

class Logging
{
    static final int LOG_CAT_DEBUG = 0;
    static final int LOG_CAT_WARNING = 1;
    static final int LOG_CAT_ERROR = 2;

    private final int m_nLoggingCategory;

    Logging(int nLoggingCategory)
    {
        this.m_nLoggingCategory = nLoggingCategory;
    }

    void d(String strTag, String strMessage)
    {
        // A lower category passes more messages. At LOG_CAT_WARNING (1) this debug call returns
        // early, while w() and e() still log.
        if (this.m_nLoggingCategory > LOG_CAT_DEBUG) return;
        Log.d(strTag, strMessage);
    }

    void w(String strTag, String strMessage)
    {
        if (LOG_CAT_WARNING < this.m_nLoggingCategory) return;
        Log.w(strTag, strMessage);
    }

    void e(String strTag, String strMessage)
    {
        if (LOG_CAT_ERROR < this.m_nLoggingCategory) return;
        SentryLogcatAdapter.e(strTag, strMessage);
    }
}
