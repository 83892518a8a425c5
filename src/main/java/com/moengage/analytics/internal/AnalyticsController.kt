/*
 * Keeps one controller per SDK instance, looked up by its instance id, and passes each tracked
 * event to an event handler built for that same instance.
 */
package com.moengage.analytics.internal

import android.content.Context
import com.moengage.analytics.internal.events.EventHandler
import com.moengage.analytics.internal.events.EventHandlerImpl
import com.moengage.core.Properties
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance

/**
 * The controller for analytics features.
 */
internal class AnalyticsController private constructor(private val sdkInstance: SdkInstance) :
    EventHandler {
    /**
     * Built once per controller, so the handler's batch counter carries over between all tracking
     * calls made through this controller.
     */
    private val eventHandler = EventHandlerImpl(sdkInstance)

    override fun trackEvent(context: Context, action: String, properties: Properties) {
        eventHandler.trackEvent(context, action, properties)
    }

    companion object {
        private val controllerProvider = CachedInstanceProvider<AnalyticsController>()

        fun getInstance(sdkInstance: SdkInstance): AnalyticsController =
            controllerProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                AnalyticsController(sdkInstance)
            }

        /**
         * Empties the controller cache, so a later getInstance call may build a fresh controller
         * and handler with the counter back at zero.
         */
        fun clearCache() {
            controllerProvider.clear()
        }
    }
}
