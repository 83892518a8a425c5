/*
 * Reacts to app lifecycle, SDK tracking and user state notifications for one SDK instance by
 * sending each state either to universal link handling or to cleanup of the campaigns repository.
 * setupStateObserver creates one observer per instance id through a cache and registers it with
 * Notifier for all three kinds of notification. Every branch except the storage change wraps its
 * work in handleTask, which runs it inline or hands it to the instance's task handler, depending
 * on the data's shouldHandleAsync flag. On de-initialisation the link handler, the repository and
 * this observer are dropped from their per-instance caches.
 */
package com.moengage.campaigns.core.internal.observers

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.core.internal.repository.local.DatabaseMigrationHandler
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.notifier.BaseData
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import com.moengage.core.internal.storage.handleStorageConfigurationChange
import com.moengage.core.internal.utils.currentMillis

class CampaignsCoreStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : AppStateObserver, SdkTrackingStateObserver, UserStateObserver {

    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreStateObserver"

    /**
     * Background runs the link handler's background hook and foreground syncs click data, both
     * with the application context; the two activity states share one intent-parsing path; any
     * other app state is ignored.
     */
    override fun onStateChange(data: AppStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : $data"
        }
        when (data.state) {
            AppState.APP_BACKGROUND -> {
                data.handleTask {
                    UniversalLinkClickHandler.getInstance(sdkInstance).onAppBackground(context.applicationContext)
                }

            }
            AppState.APP_FOREGROUND -> {
                data.handleTask {
                    UniversalLinkClickHandler.getInstance(sdkInstance)
                        .syncUniversalLinkClickData(context.applicationContext)
                }
            }

            AppState.ACTIVITY_CREATED,
            AppState.ACTIVITY_ON_NEW_INTENT,
            -> {
                data.handleTask {
                    sdkInstance.logger.log {
                        "$tag onStateChange() -> ${data.state.name} : $data"
                    }
                    handleActivityIntent(data)
                }
            }

            else -> {
                // NO-OP
            }
        }
    }

    /**
     * SDK disabled and tracking opt-out both clear all campaigns data, while an environment switch
     * clears only the identifiers.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : "
        }
        when (data.state) {
            SdkTrackingState.SDK_DISABLED,
            SdkTrackingState.DATA_TRACKING_OPTED_OUT,
            -> {
                data.handleTask {
                    CampaignsCoreRepository.repository(sdkInstance, context).clearData()
                }
            }

            SdkTrackingState.SDK_DE_INITIALISED -> {
                data.handleTask {
                    deInitialiseModule()
                }
            }

            // This branch is not wrapped in handleTask, so this observer neither checks
            // shouldHandleAsync nor submits anything to the task handler here; the whole data
            // object is passed on with a DatabaseMigrationHandler.
            SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                context.handleStorageConfigurationChange(
                    sdkInstance,
                    data,
                    tag,
                    DatabaseMigrationHandler()
                )
            }

            SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                data.handleTask {
                    CampaignsCoreRepository.repository(sdkInstance, context).clearIdentifiersData()
                }
            }
            else -> {
                // NO-OP
            }
        }
    }

    /**
     * Unregistering clears all data, deletion and logout clear only the identifiers, and an
     * identity update records what the identities were before the change.
     */
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange() : $data"
        }
        when (data.state) {
            UserState.USER_UN_REGISTERED -> {
                data.handleTask {
                    CampaignsCoreRepository.repository(sdkInstance, context).clearData()
                }
            }

            UserState.USER_DELETION_STARTED,
            UserState.LOGOUT_STARTED,
            -> {
                data.handleTask {
                    CampaignsCoreRepository.repository(sdkInstance, context)
                        .clearIdentifiersData()
                }
            }

            UserState.USER_IDENTITY_UPDATED -> {
                data.handleTask {
                    // A missing "previousIdentities" entry is saved as an empty map rather than
                    // skipped, and the update time is written after it within the same block, so
                    // both writes run in this order.
                    CampaignsCoreRepository.repository(sdkInstance, context)
                        .savePreviousUserIdentifiers(data.data.getMap("previousIdentities") ?: mapOf())
                    CampaignsCoreRepository.repository(sdkInstance, context)
                        .saveUserIdentifierUpdateTime(currentMillis())
                }
            }
            else -> {
                // no - op
            }
        }
    }

    /**
     * Runs [block] directly when the state data doesn't ask for async handling,
     * otherwise hands it to the task handler as a runnable or job.
     */
    private inline fun BaseData.handleTask(
        type: TaskType = TaskType.SUBMIT_RUNNABLE,
        taskData: TaskData = TaskData.EmptyTaskData(),
        crossinline block: () -> Unit
    ) {
        // Every call in this class passes only a block, so the type is always the default
        // SUBMIT_RUNNABLE and async work goes through submitRunnable.
        if (!shouldHandleAsync) {
            block()
            return
        }
        // The block is crossinline because it is wrapped in Runnable lambdas that may run later,
        // so it cannot return from the caller.
        when (type) {
            TaskType.SUBMIT_JOB -> {
                // SUBMIT_JOB and EXECUTE_JOB need a JobTaskData; with the default EmptyTaskData
                // this cast throws ClassCastException.
                val jobData = taskData as TaskData.JobTaskData
                val job = Job(jobData.jobTag, jobData.isSingleInstanceJob, Runnable { block() })
                sdkInstance.taskHandler.submit(job)
            }
            TaskType.SUBMIT_RUNNABLE -> {
                sdkInstance.taskHandler.submitRunnable(Runnable { block() })
            }
            TaskType.EXECUTE_JOB -> {
                val jobData = taskData as TaskData.JobTaskData
                val job = Job(jobData.jobTag, jobData.isSingleInstanceJob, Runnable { block() })
                sdkInstance.taskHandler.execute(job)
            }
            TaskType.EXECUTE_RUNNABLE -> {
                sdkInstance.taskHandler.executeRunnable(Runnable { block() })
            }
        }
    }

    private fun handleActivityIntent(data: AppStateData) {
        // Both extras are read with nullable casts, so a missing entry gives null, but a value of
        // another type throws ClassCastException.
        val intentMetaData = IntentMetaData(
            data.data.getObject("activityIntentUri") as Uri?,
            data.data.getObject("activityIntentExtras") as Bundle?
        )
        UniversalLinkClickHandler.getInstance(sdkInstance).handleIntent(context, intentMetaData)
    }

    private fun deInitialiseModule() {
        // Removal order is link handler, repository, then this observer; a throwable from any step
        // skips the remaining removals and is logged at level 1 instead of propagating.
        try {
            sdkInstance.logger.log {
                "$tag deInitialiseModule(): "
            }
            UniversalLinkClickHandler.removeInstance(sdkInstance.instanceMeta.instanceId)
            CampaignsCoreRepository.removeInstance(sdkInstance.instanceMeta.instanceId)
            // Dropping the cache entry lets a later setupStateObserver call build and register a
            // fresh observer for the same instance id.
            removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag deInitialiseModule() : "
            }
        }
    }

    companion object {
        private const val TAG = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreStateObserverCompanion"
        /**
         * Keyed by instance id, so each SDK instance holds at most one observer here.
         */
        private val stateObserverCache = CachedInstanceProvider<CampaignsCoreStateObserver>()

        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log {
                "$TAG setupStateObserver() : "
            }
            // The factory runs only when no observer is cached for the id, so repeated setup calls
            // do not register the same instance with Notifier twice.
            stateObserverCache.getOrPut(sdkInstance.instanceMeta.instanceId) {
                CampaignsCoreStateObserver(context = context, sdkInstance = sdkInstance).apply {
                    sdkInstance.logger.log {
                        "$TAG setupStateObserver() : setting up campaigns core event listener for instance ${sdkInstance.instanceMeta.instanceId}"
                    }
                    // The new observer registers itself for app, user and tracking state, which
                    // matches the three onStateChange overloads above.
                    Notifier.addAppStateObserver(sdkInstance = sdkInstance, observer = this)
                    Notifier.addUserStateObserver(sdkInstance = sdkInstance, observer = this)
                    Notifier.addSdkTrackingStateObserver(sdkInstance = sdkInstance, observer = this)
                }
            }
        }

        /**
         * Only the cache entry is removed here; this method makes no Notifier call.
         */
        fun removeInstance(instanceId: String) {
            stateObserverCache.removeInstance(instanceId)
        }
    }
}
