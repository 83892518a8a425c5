/*
 * A Sentry event processor that, for each processed event, adds every collected file path to the
 * event's hint as an attachment and returns the event unchanged.
 */
package de.caltaro.mobileapps.monitoring;

import io.sentry.Attachment;
import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.List;

class SentryEventProcessor implements EventProcessor {


    private List<String> m_lstAttachments = new ArrayList<>();

    public void setAttachements(List<String> lstAttachments) {
        m_lstAttachments = lstAttachments;
    }

    public void addAttachment(String sFilePath) {
        // Empty paths are skipped. After setAttachements the list is held by reference, so adding
        // here also grows the caller's list.
        if (!sFilePath.isEmpty()) {
            m_lstAttachments.add(sFilePath);
        }
    }

    @Override
    public SentryEvent process(SentryEvent event, Hint hint) {
        for (String sFileToAttachment : m_lstAttachments) {
            hint.addAttachment(new Attachment(sFileToAttachment));
        }
        return event;
    }
}
