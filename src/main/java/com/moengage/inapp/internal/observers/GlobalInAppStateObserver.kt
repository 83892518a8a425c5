/*
 * Forwards core app-state notifications to the in-app module: activity create, start, resume, stop
 * and destroy become InAppModuleManager calls, and app background triggers its background
 * handling. Any activity event flagged for async handling is logged as a warning and dropped. The
 * other activity events pull the activity name or instance from the event payload. A missing value
 * throws, and the catch in onStateChange logs it. The companion adds at most one observer to
 * Notifier per setup cycle, using a shared flag checked under a lock.
 */
package com.moengage.inapp.internal.observers

import android.app.Activity
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.inapp.internal.ConfigurationChangeHandler
import com.moengage.inapp.internal.InAppModuleManager

internal class GlobalInAppStateObserver : AppStateObserver {
    private val tag = "InApp_10.2.0_GlobalInAppStateObserver"

    /**
     * Branches on data.state; states other than the six handled ones reach the empty else branch
     * and do nothing.
     */
    override fun onStateChange(data: AppStateData) {
        try {
            Logger.print { "$tag onStateChange() : $data" }
            when (data.state) {
                AppState.ACTIVITY_CREATED -> {
                    // Async delivery is refused for every activity event; return leaves
                    // onStateChange before any module state is touched.
                    if (data.shouldHandleAsync) {
                        Logger.print(LogLevel.WARN) { "$tag onStateChange(): operation not supported with param ${data.shouldHandleAsync} " }
                        return
                    }

                    Logger.print { "$tag onStateChange(): processing activity create " }
                    // Create and destroy pass only the activity name, while start, resume and stop
                    // need the live Activity instance.
                    onCreate(getActivityName(data))
                }

                AppState.ACTIVITY_STARTED -> {
                    if (data.shouldHandleAsync) {
                        Logger.print(LogLevel.WARN) { "$tag onStateChange(): operation not supported with param ${data.shouldHandleAsync} " }
                        return
                    }

                    Logger.print { "$tag onStateChange(): processing activity start " }
                    onStart(getActivityReference(data))
                }

                AppState.ACTIVITY_RESUMED -> {
                    if (data.shouldHandleAsync) {
                        Logger.print(LogLevel.WARN) { "$tag onStateChange(): operation not supported with param ${data.shouldHandleAsync} " }
                        return
                    }

                    Logger.print { "$tag onStateChange(): processing activity resume " }
                    onResume(getActivityReference(data))
                }

                AppState.ACTIVITY_STOPPED -> {
                    if (data.shouldHandleAsync) {
                        Logger.print(LogLevel.WARN) { "$tag onStateChange(): operation not supported with param ${data.shouldHandleAsync} " }
                        return
                    }
                    Logger.print { "$tag onStateChange(): processing activity stop " }
                    onStop(getActivityReference(data))
                }

                AppState.ACTIVITY_DESTROYED -> {
                    if (data.shouldHandleAsync) {
                        Logger.print(LogLevel.WARN) { "$tag onStateChange(): operation not supported with param ${data.shouldHandleAsync} " }
                        return
                    }

                    Logger.print { "$tag onStateChange(): processing activity destroy " }
                    onDestroy(getActivityName(data))
                }

                // Background handling has no async check, so it runs whatever shouldHandleAsync
                // holds.
                AppState.APP_BACKGROUND -> {
                    Logger.print { "$tag onStateChange(): processing app background " }
                    InAppModuleManager.onAppBackground()
                }

                else -> {}
            }
        } catch (t: Throwable) {
            // Catches everything, including the IllegalArgumentException from the payload getters,
            // so a failed event is logged instead of thrown back to the notifier.
            Logger.print(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    /**
     * Reads the "activityName" payload key; a null value throws, ending processing of this event
     * through onStateChange's catch.
     */
    private fun getActivityName(data: AppStateData): String {
        return data.data.getString("activityName")
            ?: throw IllegalArgumentException("Activity name is null, no need to further processing")
    }

    /**
     * The cast is to nullable Activity, so a null payload value reaches the elvis and throws
     * IllegalArgumentException, while a non-Activity object fails the cast itself.
     */
    private fun getActivityReference(data: AppStateData): Activity {
        return data.data.getObject("activityInstance") as Activity?
            ?: throw IllegalArgumentException("Activity reference is null, no need to further processing")
    }

    private fun onCreate(name: String) = InAppModuleManager.onCreateActivity(name)

    /**
     * Start registers the activity and then notifies ConfigurationChangeHandler with false, in
     * that order; resume and stop do no configuration call.
     */
    private fun onStart(activity: Activity) {
        InAppModuleManager.registerActivity(activity)
        ConfigurationChangeHandler.getInstance().onConfigurationChanged(false)
    }

    /**
     * Registers like onStart but passes true as the extra argument.
     */
    private fun onResume(activity: Activity) = InAppModuleManager.registerActivity(activity, true)

    private fun onStop(activity: Activity) = InAppModuleManager.unRegisterActivity(activity)

    private fun onDestroy(name: String) = InAppModuleManager.onDestroyActivity(name)

    companion object {
        private const val TAG = "InApp_10.2.0_GlobalInAppStateObserverCompanion"

        // Shared by all callers; setupGlobalStateObserver reads it once without a lock and again
        // inside synchronized(this), so concurrent callers add only one observer.
        private var isInitialized = false
        fun setupGlobalStateObserver() {
            Logger.print { "$TAG setupGlobalStateObserver(): " }
            if (isInitialized) return
            synchronized(this) {
                if (!isInitialized) {
                    Logger.print {
                        "$TAG setupGlobalStateObserver(): setting up global core event " +
                            "listener"
                    }
                    Notifier.addAppStateObserver(GlobalInAppStateObserver())
                    isInitialized = true
                }
            }
        }

        fun removeGlobalStateObserver() {
            Logger.print { "$TAG removeGlobalStateObserver(): " }
            // Clears the flag under the same lock, so the next setupGlobalStateObserver call adds
            // a fresh observer to Notifier.
            synchronized(this) { isInitialized = false }
        }
    }
}
