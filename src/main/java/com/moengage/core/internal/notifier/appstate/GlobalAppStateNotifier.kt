/*
 * Broadcasts app and activity lifecycle changes to observers registered on a single process-wide
 * object, apart from any SDK instance. Add and remove log and swallow any failure. Each on* method
 * builds an AppStateData, and notifyObservers delivers it to every observer in turn on the calling
 * thread, logging and skipping any observer that throws.
 */
package com.moengage.core.internal.notifier.appstate

import android.app.Activity
import android.content.Intent
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.getActivityStateData
import com.moengage.core.internal.notifier.getOnNewIntentStateData
import java.util.Collections

internal object GlobalAppStateNotifier {

    private const val TAG = "Core_GlobalAppStateNotifier"

    /**
     * synchronizedSet locks each single add, remove and clear; iterating still needs the explicit
     * lock taken in notifyObservers.
     */
    private val observers: MutableSet<AppStateObserver> =
        Collections.synchronizedSet(mutableSetOf<AppStateObserver>())

    fun addObserver(observer: AppStateObserver) {
        try {
            observers.add(observer)
        } catch (t: Throwable) {
            Logger.print(1, t) {
                "$TAG addObserver() : "
            }
        }
    }

    fun removeObserver(observer: AppStateObserver) {
        try {
            observers.remove(observer)
        } catch (t: Throwable) {
            Logger.print(1, t) {
                "$TAG removeObserver() : "
            }
        }
    }

    fun onAppForeground() {
        val data = AppStateData(AppState.APP_FOREGROUND, data = emptyDataMap(), shouldHandleAsync = true)
        notifyObservers(data)
    }

    fun onAppBackground() {
        val data = AppStateData(AppState.APP_BACKGROUND, data = emptyDataMap(), shouldHandleAsync = true)
        notifyObservers(data)
    }

    /**
     * Only this event is built with shouldHandleAsync false; the app events and the Intent
     * overload use true.
     */
    fun onActivityStateChange(state: AppState, activity: Activity) {
        val data = AppStateData(
            state = state,
            data = activity.getActivityStateData(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onActivityStateChange(state: AppState, intent: Intent) {
        val data = AppStateData(
            state = state,
            data = intent.getOnNewIntentStateData(),
            shouldHandleAsync = true
        )
        notifyObservers(data)
    }

    private fun notifyObservers(data: AppStateData) {
        Logger.print {
            "$TAG notifyObservers() : Notifying observers - $data"
        }
        try {
            // Holding the set's own lock while iterating, as synchronizedSet requires, stops other
            // threads from changing the set mid-loop, so observer callbacks run with that lock
            // held.
            synchronized(observers) {
                for (observer in observers) {
                    // Catching per observer lets the rest still be notified when one throws.
                    try {
                        observer.onStateChange(data)
                    } catch (t: Throwable) {
                        Logger.print(1, t) {
                            "$TAG notifyObservers() : "
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Logger.print(1, t) {
                "$TAG notifyObservers() : "
            }
        }
    }

    /**
     * Returns the live set itself rather than a copy; callers iterating it must synchronize on it
     * as notifyObservers does.
     */
    fun getObservers(): Set<AppStateObserver> = observers

    fun clearObservers() {
        observers.clear()
    }
}
