/*
 * Checks that SentryEventProcessor attaches each stored file path to every event that it
 * processes.
 */
package de.caltaro.mobileapps.monitoring;

import static org.junit.Assert.assertEquals;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SentryEventProcessorTest {
    /**
     * Runs the processor on a fresh event with an empty hint and collects the pathnames that it
     * attached.
     */
    private static List<String> attached(SentryEventProcessor processor) {
        Hint hint = new Hint();
        processor.process(new SentryEvent(), hint);
        List<String> paths = new ArrayList<>();
        for (Attachment attachment : hint.getAttachments()) paths.add(attachment.getPathname());
        return paths;
    }

    @Test
    public void everyStoredFileIsAttachedToEachEvent() {
        SentryEventProcessor processor = new SentryEventProcessor();
        processor.setAttachements(new ArrayList<>(Arrays.asList("/logs/a_java.log")));
        processor.addAttachment("/logs/b_java.log");
        // An empty path adds no attachment, as the expected lists show.
        processor.addAttachment("");

        assertEquals(Arrays.asList("/logs/a_java.log", "/logs/b_java.log"), attached(processor));
        // A second event gets the same two files again, not an accumulated or emptied list.
        assertEquals(Arrays.asList("/logs/a_java.log", "/logs/b_java.log"), attached(processor));
    }
}
