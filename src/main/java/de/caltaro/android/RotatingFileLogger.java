package de.caltaro.android;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class RotatingFileLogger {
    private static final int MAX_LOG_FILES = 3;
    /**
     * 102400 bytes = 100 KiB.
     */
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

        // Size is checked before writing, so a file can exceed the limit by one line before it
        // rotates.
        if (m_logFile.length() > MAX_LOG_FILE_SIZE) {
            rotateLogFiles();
        }

        // Opens in append mode. The writer is closed after every line by try-with-resources.
        try (SentryFileWriter fileWriter = new SentryFileWriter(m_logFile, true)) {
            fileWriter.append(new Date().toString())
                    .append(", ")
                    .append(logLevel)
                    .append(": ")
                    .append(message)
                    .append("\n");
        } catch (IOException e) {
            // Write failures are only reported and never reach the caller.
            SentryLogcatAdapter.e(TAG, "Error writing log to file", e);
        }
    }

    private void rotateLogFiles() {
        // listFiles returns null when the directory cannot be read.
        File[] logFiles = m_logDir.listFiles((dir, name) -> name.endsWith("_java.log"));

        if (logFiles == null || logFiles.length == 0) {
            return;
        }

        // The last entry in the listing is deleted. Every other entry has its first "_<digits>"
        // replaced by "_" and i+1, e.g. "a_5_java.log" at i=1 becomes "a_2_java.log".
        for (int i = logFiles.length-1; i >= 0; i--) {
            File file = logFiles[i];
            if (i == logFiles.length-1) {
                file.delete();

            } else {
                file.renameTo(new File(m_logDir, file.getName().replaceFirst("_\\d+", "_" + (i + 1))));
            }
        }
    }
}
