/*
 * Decides whether an event may be recorded and, if so, records it and may start a sync. trackEvent
 * gates on user activity being allowed, then on the blacklist and opt-out rules in
 * shouldTrackEvent, then on the event's size. It then informs the session handler and notifier,
 * stores the data point, and requests a batch sync when the event is a flush event or the counter
 * reaches the batch count. cacheCounter is shared between trackEvent and flushIfRequired, and each
 * resets it to 0 after asking for a sync.
 */
package com.moengage.analytics.internal.events

import android.content.Context
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.Properties
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.DEFAULT_GDPR_WHITELIST_EVENTS
import com.moengage.core.internal.data.calculateSize
import com.moengage.core.internal.data.writeDataPointToStorage
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.logger.encodeSerializableData
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.state.isUserActivityAllowed

/**
 * Logic handler class to track events. This class checks if the events can be tracked.
 *
 * This is responsible for updating the ongoing session and calling the notifier to broadcast
 * events
 */
internal class EventHandlerImpl(private val sdkInstance: SdkInstance) :
    EventHandler {

    private val tag = "Core_EventHandler"

    /**
     * Counts events stored since the last sync this class requested; other classes in the module
     * can read it but only this class changes it.
     */
    internal var cacheCounter = 0
        private set

    override fun trackEvent(context: Context, action: String, properties: Properties) {
        trackEvent(context, Event(action, properties.payload))
    }

    /**
     * Returns true only when the event passes every check and is stored; a rejection or any thrown
     * error gives false.
     */
    fun trackEvent(context: Context, event: Event): Boolean {
        try {
            sdkInstance.logger.log(
                4,
                logData = {
                    listOf(LogData("Event", encodeSerializableData(Event.serializer(), event)))
                }
            ) { "$tag trackEvent(): " }
            // Checked before the repository is fetched, so a blocked SDK touches no storage for
            // this event.
            if (!sdkInstance.isUserActivityAllowed()) {
                sdkInstance.logger.log {
                    "$tag trackEvent() : Sdk disabled or Storage and Network calls are disabled"
                }
                return false
            }
            val repository = CoreInstanceProvider
                .getRepositoryForInstance(context, sdkInstance)
            val remoteConfig = sdkInstance.remoteConfig
            // Uses the stored opt-out flag, the default GDPR whitelist and the remotely configured
            // blacklist to decide.
            if (!shouldTrackEvent(
                    repository.devicePreferences.isDataTrackingOptedOut(),
                    DEFAULT_GDPR_WHITELIST_EVENTS,
                    remoteConfig.dataTrackingConfig.blackListedEvents,
                    event.name
                )) {
                sdkInstance.logger.log(3) { "$tag trackEvent() : Cannot track event ${event.name}" }
                return false
            }
            // Size is taken from the event's string form; with the limit below, 199680 bytes is
            // accepted and 199681 is rejected.
            val calculateSize = calculateSize(event.toString())
            // maximum allowed size of a single data point, in bytes
            if (calculateSize > 199680) {
                sdkInstance.logger.log(2) {
                    "$tag trackEvent() : Can't track ${event.name} size of $calculateSize"
                }
                return false
            }
            // Listeners are told about the event before it is counted and written.
            notifyOtherModules(context, event)
            cacheCounter++
            writeDataPointToStorage(context, event, sdkInstance)
            // A flush event resets the counter to 0 here, so with a batch count of 30 and the 30th
            // event being a flush event, the check below sees 0 and no second sync is requested.
            flushIfRequired(context, event)
            sdkInstance.logger.log { "$tag trackEvent() : Cache counter $cacheCounter" }
            if (cacheCounter == remoteConfig.dataTrackingConfig.eventBatchCount) {
                sdkInstance.logger.log { "$tag trackEvent() : Batch count reached will flush events" }
                ReportsManager.batchAndSyncData(context,
                    sdkInstance,
                    ReportSyncTriggerPoint.EVENT_BATCH_COUNT_LIMIT_REACHED,
                    true)
                cacheCounter = 0
            }
            return true
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag trackEvent() : " }
            return false
        }
    }

    private fun notifyOtherModules(context: Context, event: Event) {
        // The session handler is updated first, then the shared notifier broadcasts the event.
        SessionHandler.getHandler(context, sdkInstance).onEventTracked(event)
        Notifier.onEventTracked(sdkInstance, event)
    }

    /**
     * The blacklist is checked first, so an event that is both blacklisted and GDPR-whitelisted is
     * always rejected; a whitelisted event passes during opt-out, and any event not blacklisted
     * passes when not opted out.
     */
    internal fun shouldTrackEvent(
        isDataTrackingOptedOut: Boolean,
        gdprWhitelistEvent: Set<String>,
        blackListEvents: Set<String>,
        eventName: String,
    ): Boolean {
        if (blackListEvents.contains(eventName)) {
            sdkInstance.logger.log { "$tag shouldTrackEvent(): $eventName event is blacklisted" }
            return false
        }
        if (isDataTrackingOptedOut) {
            sdkInstance.logger.log { "$tag shouldTrackEvent(): data tracking opted-out" }
            if (gdprWhitelistEvent.contains(eventName)) {
                return true
            }
            sdkInstance.logger.log { "$tag shouldTrackEvent(): $eventName is not whitelisted in gdpr" }
            return false
        }
        // event tracking is opted-in
        return true
    }

    internal fun flushIfRequired(context: Context, event: Event) {
        // Flush event names come from remote config; only an exact name match requests an
        // immediate sync.
        if (sdkInstance.remoteConfig.dataTrackingConfig.flushEvents.contains(event.name)) {
            sdkInstance.logger.log { "$tag flushIfRequired() : flushing data, event: ${event.name}" }
            ReportsManager.batchAndSyncData(context,
                sdkInstance,
                ReportSyncTriggerPoint.EVENT_TRIGGERED_DATA_FLUSH,
                true)
            cacheCounter = 0
        }
    }
}
