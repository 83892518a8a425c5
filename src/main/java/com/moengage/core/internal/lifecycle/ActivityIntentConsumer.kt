/*
 * Accepts Android intents as an androidx Consumer and passes each one to the SDK's task handler,
 * which later notifies listeners of an ACTIVITY_ON_NEW_INTENT state change carrying that intent.
 * Any Throwable from accept() is logged and not rethrown.
 */
package com.moengage.core.internal.lifecycle

import android.content.Intent
import androidx.core.util.Consumer
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState

class ActivityIntentConsumer(private val sdkInstance: SdkInstance) : Consumer<Intent> {
    private val tag = "Core_ActivityIntentConsumer"

    override fun accept(value: Intent) {
        try {
            sdkInstance.logger.log { "$tag accept() : " }
            handleIntent(value)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag handleIntent() : " }
        }
    }

    fun handleIntent(intent: Intent) {
        sdkInstance.logger.log { "$tag handleIntent() : " }
        // The notification runs as a queued job, not on the calling thread, so its errors are
        // caught and logged inside the job.
        sdkInstance.taskHandler.submit(Job("HANDLE_ACTIVITY_INTENT", false) {
            try {
                Notifier.notifyActivityStateChange(AppState.ACTIVITY_ON_NEW_INTENT, intent, sdkInstance)
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag handleIntent() : " }
            }
        })
    }
}
