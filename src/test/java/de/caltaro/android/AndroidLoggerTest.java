/*
 * Tests the breadcrumb path: each breadcrumb goes to Sentry and appends a line to a log file named
 * after the last segment of its category, "de.caltaro.Probe" giving "Probe_java.log", and full
 * files rotate per category.
 */
package de.caltaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {
    // TestoApplication hands the external files dir to AndroidLogger when the app starts.
    private final File logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");

    @After
    public void closeSentry() {
        // Closing Sentry drops the beforeBreadcrumb hook, so a later test's breadcrumbs don't land
        // in an earlier test's list.
        Sentry.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void breadcrumbsReachSentryAndTheCategorysLogFile() throws Exception {
        List<Breadcrumb> crumbs = new ArrayList<>();
        Sentry.init(options -> {
            // Sentry needs a DSN to be enabled; the .invalid host is a reserved name that never
            // resolves, so nothing is sent.
            options.setDsn("https://key@sentry.invalid/1");
            options.setBeforeBreadcrumb((breadcrumb, hint) -> {
                crumbs.add(breadcrumb);
                return breadcrumb;
            });
        });

        AndroidUtils.addBreadCrumb("de.caltaro.Probe", "connected", AndroidUtils.LogLevel.WARNING);
        assertEquals("de.caltaro.Probe", crumbs.get(0).getCategory());
        assertEquals("connected", crumbs.get(0).getMessage());
        assertEquals(SentryLevel.WARNING, crumbs.get(0).getLevel());
        // The whole file must be one line ending in ", WARNING: connected", so the breadcrumb was
        // written exactly once.
        assertTrue(read(new File(logs, "Probe_java.log")).matches("[^\\n]+, WARNING: connected\\n"));

        // "warn" is not an accepted level; the two assertions below show the throw comes before
        // either Sentry or the file is reached.
        assertThrows(IllegalArgumentException.class, () -> AndroidUtils.addBreadCrumb("Other", "lost", "warn"));
        assertEquals(1, crumbs.size());
        assertFalse(new File(logs, "Other_java.log").exists());
    }

    @Test
    public void fullLogsRotateWithinTheirOwnCategory() throws Exception {
        String filler = "x".repeat(60000);
        for (int round = 1; round <= 7; round++) {
            // Probe and Other alternate, so rotating one category's file must not touch the
            // other's.
            AndroidLogger.addBreadCrumb("de.caltaro.Probe", "probe " + round + filler, "INFO");
            AndroidLogger.addBreadCrumb("de.caltaro.Other", "other " + round + filler, "INFO");
        }

        // Two 60 KB lines fill a file; the next line rotates it, and the oldest copy is dropped.
        assertEquals(Arrays.asList("Other_1_java.log", "Other_2_java.log", "Other_java.log", "Probe_1_java.log", "Probe_2_java.log", "Probe_java.log"),
                Arrays.asList(new TreeSet<>(Arrays.asList(logs.list())).toArray()));
        // Tracing two lines per file over seven rounds: the third line moves {1, 2} to _1, the
        // fifth moves that to _2 and {3, 4} to _1, and the seventh drops {1, 2}, leaving {3, 4},
        // {5, 6} and {7}.
        for (String category : new String[]{"Probe", "Other"}) {
            String line = category.toLowerCase() + " ";
            String current = read(new File(logs, category + "_java.log"));
            String older = read(new File(logs, category + "_1_java.log"));
            String oldest = read(new File(logs, category + "_2_java.log"));
            // The x after the round number marks where the filler starts, so "7x" matches only
            // round 7's line.
            assertTrue(current.contains(line + "7x") && !current.contains(line + "6x"));
            assertTrue(older.contains(line + "5x") && older.contains(line + "6x"));
            assertTrue(oldest.contains(line + "3x") && oldest.contains(line + "4x") && !oldest.contains(line + "2x"));
        }
    }
}
