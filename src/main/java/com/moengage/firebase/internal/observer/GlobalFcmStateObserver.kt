/*
 * Listens to process-wide app state on behalf of FCM: moving to the foreground starts push token
 * registration and moving to the background cancels any pending registration retry. The companion
 * ensures at most one such listener is added to Notifier until removeGlobalStateObserver resets
 * the guard flag, using a check outside a lock followed by a second check inside it.
 */
package com.moengage.firebase.internal.observer

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.firebase.internal.TokenRegistrationHandler

/**
 * This class observes the Global app state for FCM related events.
 */
internal class GlobalFcmStateObserver constructor(private val context: Context) : AppStateObserver {

    private val tag = "FCM_8.4.0_GlobalFcmStateObserver"

    /**
     * Only foreground and background transitions act; all other app states are ignored, and any
     * failure is logged and not rethrown.
     */
    override fun onStateChange(data: AppStateData) {
        try {
            Logger.print { "$tag onStateChange() : $data" }
            when (data.state) {
                AppState.APP_FOREGROUND -> {
                    registerForPushToken(context)
                }

                AppState.APP_BACKGROUND -> {
                    cancelTokenRegistration()
                }

                else -> {}
            }
        } catch (e: Throwable) {
            Logger.print(1, e) { "$tag onStateChange() : " }
        }
    }

    private fun cancelTokenRegistration() {
        try {
            Logger.print { "$tag cancelTokenRegistration() : " }
            TokenRegistrationHandler.cancelTokenRegistrationRetry()
        } catch (e: Throwable) {
            Logger.print(1, e) { "$tag cancelTokenRegistration() : " }
        }
    }


    private fun registerForPushToken(context: Context) {
        try {
            Logger.print { "$tag registerForPushToken() : " }
            TokenRegistrationHandler.registerForPush(context)
        } catch (e: Throwable) {
            Logger.print(1, e) { "$tag registerForPushToken() : " }
        }
    }

    companion object {

        private const val TAG = "FCM_8.4.0_GlobalFcmStateObserverCompanion"

        /**
         * True once a listener has been added to Notifier; read outside the lock as a fast path
         * and written only inside it.
         */
        private var isInitialized = false

        fun setupGlobalStateObserver(context: Context) {
            Logger.print { "$TAG setupGlobalStateObserver(): " }
            //check if already register
            if (isInitialized) {
                return
            }

            //The observer is not setup try to acquire the lock to setup listener
            synchronized(this) {
                //Once the lock is acquired we will validate if someone else has setup the listener already
                if (isInitialized) {
                    // Two callers can both pass the first check; the one that enters the lock
                    // second sees the flag already set and returns, so only one listener is added.
                    return
                }

                //Setup the listener and mark as initialized
                Logger.print { "$TAG setupGlobalStateObserver(): setting up global core event listener" }
                Notifier.addAppStateObserver(GlobalFcmStateObserver(context = context))
                isInitialized = true
            }
        }

        fun removeGlobalStateObserver() {
            Logger.print { "$TAG removeGlobalStateObserver(): " }
            synchronized(this) {
                // Only the flag is reset; the next setupGlobalStateObserver call will add another
                // GlobalFcmStateObserver to Notifier.
                isInitialized = false
            }
        }

    }
}
