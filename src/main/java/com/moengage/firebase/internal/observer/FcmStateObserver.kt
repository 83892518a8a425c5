/*
 * Reacts to SDK tracking and user state changes for a single SDK instance on behalf of FCM push.
 * setupStateObserver creates one observer per instance id, caches it and registers it with
 * Notifier for both kinds of event. SDK de-initialisation tears down the instance's FCM state and
 * drops the cached observer, while logout or user deletion triggers a fresh push token
 * registration. Work runs on the notifying thread or through the instance's task handler,
 * depending on the event's shouldHandleAsync flag.
 */
package com.moengage.firebase.internal.observer

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import com.moengage.firebase.internal.FcmInstanceProvider
import com.moengage.firebase.internal.TokenRegistrationHandler

/**
 * This class observes SDK State and user state
 * for FCM related events.
 */
internal class FcmStateObserver constructor(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : SdkTrackingStateObserver, UserStateObserver {

    /**
     * Log prefix for instance-level messages; the companion uses its own TAG.
     */
    private val tag = "FCM_8.4.0_FcmStateObserver"

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange(): data: $data" }
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    // taskType is fixed here, so when handling is asynchronous the dispatch below
                    // always takes the SUBMIT_RUNNABLE branch and hands deInitialise to the task
                    // handler's submitRunnable.
                    val taskType = TaskType.SUBMIT_RUNNABLE
                    val taskData: TaskData = TaskData.EmptyTaskData()
                    // Handle on the calling thread unless asynchronous handling is requested
                    if (!data.shouldHandleAsync) {
                        deInitialise(data)
                        return
                    }
                    when (taskType) {
                        TaskType.SUBMIT_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            sdkInstance.taskHandler.submit(
                                Job(jobData.jobTag, jobData.isSingleInstanceJob) { deInitialise(data) }
                            )
                        }

                        TaskType.SUBMIT_RUNNABLE -> {
                            sdkInstance.taskHandler.submitRunnable { deInitialise(data) }
                        }

                        TaskType.EXECUTE_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            sdkInstance.taskHandler.execute(
                                Job(jobData.jobTag, jobData.isSingleInstanceJob) { deInitialise(data) }
                            )
                        }

                        TaskType.EXECUTE_RUNNABLE -> {
                            sdkInstance.taskHandler.executeRunnable { deInitialise(data) }
                        }
                    }
                }

                else -> {
                    /*no-op*/
                }
            }
        } catch (e: Throwable) {
            // Failures are logged with the instance logger and not rethrown, so an error here does
            // not propagate back into the Notifier that delivered the event.
            sdkInstance.logger.log(1, e) { "$tag onStateChange(): " }
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log { "$tag AppState onStateChange() : data: $data" }
            when (data.state) {
                // Both logout completion and user deletion lead to a new push token registration;
                // all other user states are ignored.
                UserState.LOGOUT_COMPLETED, UserState.USER_DELETION_COMPLETED -> {
                    // As in the SDK state handler, the fixed taskType means only the
                    // submitRunnable branch is reached when handling is asynchronous.
                    val taskType = TaskType.SUBMIT_RUNNABLE
                    val taskData: TaskData = TaskData.EmptyTaskData()
                    // Handle on the calling thread unless asynchronous handling is requested
                    if (!data.shouldHandleAsync) {
                        registerForPushToken(context)
                        return
                    }
                    when (taskType) {
                        TaskType.SUBMIT_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            sdkInstance.taskHandler.submit(
                                Job(jobData.jobTag, jobData.isSingleInstanceJob) { registerForPushToken(context) }
                            )
                        }

                        TaskType.SUBMIT_RUNNABLE -> {
                            sdkInstance.taskHandler.submitRunnable { registerForPushToken(context) }
                        }

                        TaskType.EXECUTE_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            sdkInstance.taskHandler.execute(
                                Job(jobData.jobTag, jobData.isSingleInstanceJob) { registerForPushToken(context) }
                            )
                        }

                        TaskType.EXECUTE_RUNNABLE -> {
                            sdkInstance.taskHandler.executeRunnable { registerForPushToken(context) }
                        }
                    }
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag onStateChange(): " }
        }
    }


    /**
     * Delegates to TokenRegistrationHandler; unlike the other methods here it logs failures
     * through the static Logger rather than the instance logger.
     */
    private fun registerForPushToken(context: Context) {
        try {
            sdkInstance.logger.log { "$tag registerForPushToken() : " }
            TokenRegistrationHandler.registerForPush(context)
        } catch (e: Throwable) {
            Logger.print(1, e) { "$tag registerForPushToken() : " }
        }
    }

    private fun deInitialise(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag deInitialise(): " }
            // The flag comes from the event's data, and a missing value becomes false through the
            // elvis default, so the global observer and the token retry are left alone unless the
            // event explicitly asks for it.
            val shouldDeInitialiseGlobalInstance =
                data.data.getBoolean("shouldDeInitialiseGlobalInstance") ?: false
            if (shouldDeInitialiseGlobalInstance) {
                // Global state is shared across instances, so it is reset only on request:
                // clearing the global observer flag lets a later setup call register again, and
                // any pending token registration retry is cancelled.
                GlobalFcmStateObserver.removeGlobalStateObserver()
                //Cancel token registration retry
                TokenRegistrationHandler.cancelTokenRegistrationRetry()
            }

            //Remove instance
            FcmInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)

            // Dropping the cached observer means the next setupStateObserver call for this
            // instance id builds and registers a new observer instead of reusing this one.
            removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deInitialise(): " }
        }
    }

    companion object {

        private const val TAG = "FCM_8.4.0_FcmStateObserverCompanion"

        /**
         * Holds one observer per SDK instance id; entries are added by setupStateObserver and
         * removed by deInitialise.
         */
        private val stateObserverCache: CachedInstanceProvider<FcmStateObserver> = CachedInstanceProvider()

        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log { "$TAG setupStateObserver() : " }
            // The block runs only when no observer is cached for this instance id, so repeated
            // setup calls do not register duplicate observers with Notifier.
            stateObserverCache.getOrPut(instanceKey = sdkInstance.instanceMeta.instanceId) {
                val observer = FcmStateObserver(context, sdkInstance)
                sdkInstance.logger.log {
                    "$TAG setupStateObserver() : setting up pushKit event listener for instance ${sdkInstance.instanceMeta.instanceId}"
                }
                Notifier.addSdkTrackingStateObserver(sdkInstance, observer)
                Notifier.addUserStateObserver(sdkInstance, observer)
                observer
            }
        }

        /**
         * Called from deInitialise once the instance's FCM state has been removed.
         */
        private fun removeInstance(instanceId: String) {
            stateObserverCache.removeInstance(instanceId)
        }
    }
}
