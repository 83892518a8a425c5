/*
 * Broadcasts app and activity lifecycle changes to the AppStateObservers of one SDK instance. Each
 * entry point wraps a state and its extra data in an AppStateData marked shouldHandleAsync true,
 * and hands it to the inherited notifyObservers. The extra data is taken from the activity or
 * intent, or left empty for app foreground and background. notifyStateChange forwards the data to
 * an observer's onStateChange. The companion caches one notifier per instance id, so observers
 * registered on one are reached only through getAppStateNotifier for that id.
 */
package com.moengage.core.internal.notifier.appstate

import android.app.Activity
import android.content.Intent
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseNotifier
import com.moengage.core.internal.notifier.getActivityStateData
import com.moengage.core.internal.notifier.getOnNewIntentStateData

internal class AppStateNotifier(sdkInstance: SdkInstance) :
    BaseNotifier<AppStateData, AppStateObserver>(sdkInstance, "Core_AppStateNotifier") {

    fun onActivityStateChange(state: AppState, activity: Activity) {
        val data = AppStateData(
            state = state,
            data = activity.getActivityStateData(),
            shouldHandleAsync = true
        )
        notifyObservers(data)
    }

    /**
     * Overload for callers holding an Intent rather than an Activity; the extra data is read from
     * the intent.
     */
    fun onActivityStateChange(state: AppState, intent: Intent) {
        val data = AppStateData(
            state = state,
            data = intent.getOnNewIntentStateData(),
            shouldHandleAsync = true
        )
        notifyObservers(data)
    }

    fun onAppForeground() {
        val data = AppStateData(AppState.APP_FOREGROUND, data = emptyDataMap(), shouldHandleAsync = true)
        notifyObservers(data)
    }

    fun onAppBackground() {
        val data = AppStateData(AppState.APP_BACKGROUND, data = emptyDataMap(), shouldHandleAsync = true)
        notifyObservers(data)
    }

    override fun notifyStateChange(observer: AppStateObserver, data: AppStateData) {
        observer.onStateChange(data)
    }

    companion object {

        private val appStateNotifiers = CachedInstanceProvider<AppStateNotifier>()

        /**
         * Two SdkInstance objects with the same instance id get the same notifier.
         */
        internal fun getAppStateNotifier(sdkInstance: SdkInstance): AppStateNotifier {
            return appStateNotifiers.getOrPut(
                sdkInstance.instanceMeta.instanceId
            ) {
                AppStateNotifier(sdkInstance)
            }
        }

        internal fun removeInstance(instanceId: String) {
            appStateNotifiers.removeInstance(instanceId)
        }

        internal fun clear() {
            appStateNotifiers.clear()
        }
    }
}
