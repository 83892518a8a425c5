/*
 * Appends timestamped log lines to one file per prefix in a given directory. It keeps at most
 * three generations of that file by renaming older files when the current one grows past the size
 * limit.
 */
package de.caltaro.android;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class RotatingFileLogger {
    private static final int MAX_LOG_FILES = 3;
    private static final int MAX_LOG_FILE_SIZE = 102400;
    private static final String TAG = RotatingFileLogger.class.getName();

    private final File m_logFile;
    private final File m_logDir;

    public RotatingFileLogger(File logDir, String prefix) {
        m_logDir = logDir;
        m_logFile = new File(m_logDir, prefix + "_java.log");
    }

    public void write(String logLevel, String message) {
        if (!m_logDir.exists()) {
            m_logDir.mkdirs();
        }

        // length() is 0 for a missing file; the check runs before writing, so a file can exceed
        // 102400 bytes by one entry before it rotates.
        if (m_logFile.length() > MAX_LOG_FILE_SIZE) {
            rotateLogFiles();
        }

        // Opened in append mode and closed after each entry; a line reads "<Date.toString()>,
        // <level>: <message>".
        try (SentryFileWriter fileWriter = new SentryFileWriter(m_logFile, true)) {
            fileWriter.append(new Date().toString())
                    .append(", ")
                    .append(logLevel)
                    .append(": ")
                    .append(message)
                    .append("\n");
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "Error writing log to file", e);
        }
    }

    private void rotateLogFiles() {
        // Only this logger's files rotate: "<prefix>_java.log" and its older copies
        // "<prefix>_<n>_java.log", n = 1..MAX_LOG_FILES-1. The oldest copy is deleted, each other
        // copy moves up one index, and the current file becomes "<prefix>_1_java.log".
        String prefix = m_logFile.getName().substring(0, m_logFile.getName().length() - "_java.log".length());
        // With MAX_LOG_FILES = 3: i = 2 deletes <prefix>_2_java.log, i = 1 renames <prefix>_1 to
        // <prefix>_2, and then the current file becomes <prefix>_1.
        for (int i = MAX_LOG_FILES - 1; i >= 1; i--) {
            File file = new File(m_logDir, prefix + "_" + i + "_java.log");
            if (i == MAX_LOG_FILES - 1) {
                file.delete();

            } else {
                file.renameTo(new File(m_logDir, prefix + "_" + (i + 1) + "_java.log"));
            }
        }
        m_logFile.renameTo(new File(m_logDir, prefix + "_1_java.log"));
    }
}
