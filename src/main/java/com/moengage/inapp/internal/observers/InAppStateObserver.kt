/*
 * Routes one SDK instance's notifications about app lifecycle, user state, SDK tracking state and
 * tracked events to that instance's in-app controller, triggered in-app handler and related
 * helpers. Each notification is matched on its state or action. The matching work then either runs
 * inline or goes to the instance's task handler as a runnable or a tagged job, depending on
 * whether the notification asks for async handling. The companion caches one observer per instance
 * id and registers it with the notifier for all four kinds of notification when it builds it. SDK
 * de-initialisation drops that observer along with the instance's cached in-app objects.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseData
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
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
import com.moengage.core.internal.utils.emptyJsonObject
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.repository.local.DatabaseMigrationHandler
import com.moengage.inapp.internal.usersession.UserSessionChangeHandler
import kotlinx.serialization.json.JsonObject

/**
 * One observer serves one SDK instance. It keeps the context and instance given at construction
 * and uses them for every callback of the four observer interfaces.
 */
internal class InAppStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver, UserStateObserver, SdkTrackingStateObserver, ActionObserver {

    /**
     * Prefix placed at the start of every log message written by this observer.
     */
    private val tag = "InApp_10.2.0_InAppStateObserver"

    /**
     * Runs [block] directly when the notification is not to be handled asynchronously,
     * otherwise hands it to the task handler in the way given by [taskType].
     */
    private inline fun handleStateObserverTask(
        data: BaseData,
        taskType: TaskType = TaskType.SUBMIT_RUNNABLE,
        taskData: TaskData = TaskData.EmptyTaskData(),
        crossinline block: () -> Unit
    ) {
        // With async handling off, the block runs on the caller's thread and both taskType and
        // taskData are ignored.
        if (!data.shouldHandleAsync) {
            block()
            return
        }
        // Each task type maps to exactly one task handler call: the two SUBMIT types use submit or
        // submitRunnable, and the two EXECUTE types use execute or executeRunnable.
        when (taskType) {
            TaskType.SUBMIT_JOB -> {
                // The job types require taskData to be a JobTaskData. The default EmptyTaskData
                // would fail this cast, so any caller that picks a job type must also pass job
                // data.
                val jobTaskData = taskData as TaskData.JobTaskData
                // The job takes its tag and single-instance flag from the task data and wraps the
                // block in a Runnable.
                sdkInstance.taskHandler.submit(
                    Job(jobTaskData.jobTag, jobTaskData.isSingleInstanceJob, Runnable { block() })
                )
            }
            TaskType.SUBMIT_RUNNABLE ->
                sdkInstance.taskHandler.submitRunnable(Runnable { block() })
            TaskType.EXECUTE_JOB -> {
                val jobTaskData = taskData as TaskData.JobTaskData
                sdkInstance.taskHandler.execute(
                    Job(jobTaskData.jobTag, jobTaskData.isSingleInstanceJob, Runnable { block() })
                )
            }
            TaskType.EXECUTE_RUNNABLE ->
                sdkInstance.taskHandler.executeRunnable(Runnable { block() })
        }
    }

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }
            when (data.state) {
                AppState.APP_FOREGROUND -> {
                    // On foreground, only the triggered handler's onAppOpen goes through the task
                    // path.
                    handleStateObserverTask(data) {
                        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                            .onAppOpen()
                    }
                    // This controller call runs directly on the caller's thread even when the
                    // notification is async. It can therefore finish before the triggered
                    // handler's queued onAppOpen above.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onAppOpen(context)
                }
                AppState.APP_BACKGROUND -> {
                    handleStateObserverTask(data) {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance)
                            .onAppBackground(context)
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        } catch (e: Throwable) {
            // Errors from any branch are logged here and not rethrown to the notifier.
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onStateChange() : "
            }
        }
    }

    /**
     * This entry point has no surrounding try/catch. Anything thrown on its inline paths reaches
     * the caller instead of being logged.
     */
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange(): data: $data"
        }
        when (data.state) {
            UserState.LOGOUT_STARTED ->
                handleStateObserverTask(data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .onLogout(context)
                }

            // Logout completion bypasses the task path and hands the full state data to the
            // controller on the caller's thread.
            UserState.LOGOUT_COMPLETED ->
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onLogoutComplete(context, data)

            // All three identity changes share one executed job tagged SYNC_IN_APP_META_TASK with
            // the single-instance flag off, and each passes its own state data to the controller.
            UserState.USER_IDENTITY_SET,
            UserState.USER_UNIQUE_ID_SET,
            UserState.USER_IDENTITY_UPDATED ->
                handleStateObserverTask(
                    data,
                    TaskType.EXECUTE_JOB,
                    TaskData.JobTaskData("SYNC_IN_APP_META_TASK", false)
                ) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .onUserStateChange(context, data)
                }

            // A session change is submitted as a job tagged HANDLE_SESSION_CHANGE_TASK, and a new
            // UserSessionChangeHandler is created for each notification.
            UserState.SESSION_CHANGED ->
                handleStateObserverTask(
                    data,
                    TaskType.SUBMIT_JOB,
                    TaskData.JobTaskData("HANDLE_SESSION_CHANGE_TASK", false)
                ) {
                    UserSessionChangeHandler()
                        .onSessionChanged(context, sdkInstance, data)
                }

            // Deletion start syncs and resets in-app data. Deletion completion then clears it.
            // Both use the DELETE_USER trigger point.
            UserState.USER_DELETION_STARTED ->
                handleStateObserverTask(data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .syncAndResetData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                }

            UserState.USER_DELETION_COMPLETED ->
                handleStateObserverTask(data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .clearData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                }

            // Inside one task, the controller's data sync runs first and the test in-app batch and
            // sync runs second. A throw from the first call skips the second.
            UserState.USER_UN_REGISTRATION_STARTED ->
                handleStateObserverTask(data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .syncData(context, sdkInstance)
                    InAppInstanceProvider.getTestInAppHelperForInstance(sdkInstance)
                        .batchAndSyncData(context)
                }

            // After unregistration the data is cleared with the UNREGISTER_USER trigger point,
            // which keeps it apart from the deletion clear.
            UserState.USER_UN_REGISTERED ->
                handleStateObserverTask(data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .clearData(context, sdkInstance, DataClearRequestTriggerPoint.UNREGISTER_USER)
                }

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Three of these branches go through helpers or the task path. The storage state branch runs
     * inline.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange(): data: $data"
            }
            when (data.state) {
                SdkTrackingState.SDK_INITIALISED -> {
                    onSdkInitialised(data)
                }
                // De-initialisation passes the state data on, because its payload decides whether
                // module-wide state is also torn down.
                SdkTrackingState.SDK_DE_INITIALISED ->
                    onSdkDeInitialised(data)
                SdkTrackingState.SDK_ENVIRONMENT_SWITCHED ->
                    handleStateObserverTask(data) {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).clearData(
                            context, sdkInstance,
                            DataClearRequestTriggerPoint.ENVIRONMENT_SWITCH
                        )
                    }
                // Storage configuration changes go to the shared core helper together with this
                // observer's tag and an in-app DatabaseMigrationHandler. This call always runs on
                // the caller's thread.
                SdkTrackingState.SDK_STORAGE_STATE_CHANGED ->
                    handleStorageConfigurationChange(
                        context, sdkInstance, data, tag,
                        DatabaseMigrationHandler()
                    )
                else -> {
                    // Do nothing
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onStateChange(): "
            }
        }
    }

    private fun onSdkInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onSdkInitialised(): "
        }
        // Both calls share one try, so a throw from the triggered handler's onSdkInitialised skips
        // handleTestInAppSession.
        handleStateObserverTask(data) {
            try {
                InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                    .onSdkInitialised()
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .handleTestInAppSession(context)
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) {
                    "$tag onSdkInitialised() : "
                }
            }
        }
    }

    private fun onSdkDeInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onSdkDeInitialised(): "
        }
        handleStateObserverTask(data) {
            try {
                // Only a value equal to true clears the module-wide cache and removes the global
                // observer. A false or null result leaves them in place.
                val shouldDeInitialiseGlobalInstance =
                    data.data.getBoolean("shouldDeInitialiseGlobalInstance")
                if (shouldDeInitialiseGlobalInstance == true) {
                    InAppModuleManager.clearCachedData()
                    GlobalInAppStateObserver.removeGlobalStateObserver()
                }
                // Whatever the flag, the instance's cached in-app objects and this observer's
                // cache entry are both dropped. Only after that can a later setupStateObserver
                // call for this instance id build a new observer.
                InAppInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
                removeInstance(sdkInstance.instanceMeta.instanceId)
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) {
                    "$tag onSdkDeInitialised() : "
                }
            }
        }
    }

    override fun onAction(data: ActionData) {
        try {
            sdkInstance.logger.log {
                "$tag onAction() : $data"
            }
            when (data.action) {
                // Tracked events are the only action handled here. Every other action is ignored.
                Action.EVENT_TRACKED ->
                    handleStateObserverTask(data) {
                        try {
                            // This return@ exits only the block, so a disabled in-app module just
                            // skips evaluation for this event.
                            if (sdkInstance.remoteConfig.moduleStatus.isInAppEnabled.not()) {
                                sdkInstance.logger.log {
                                    "$tag onAction() : InApp module not enabled"
                                }
                                return@handleStateObserverTask
                            }

                            // A missing event name throws. The inner catch logs it, and no in-app
                            // is evaluated for that event.
                            val name: String = data.data
                                .getString("eventName")
                                ?: throw IllegalArgumentException(
                                    "Event name as null not eligible for evaluation"
                                )
                            // Missing attributes and datapoint fall back to an empty JSON object,
                            // and the datapoint is kept as its string form. A missing time becomes
                            // -1. For example, a payload holding only eventName "X" yields
                            // Event("X", empty object, string of an empty object, -1).
                            val attributes: JsonObject = data.data
                                .getJsonObject("eventAttributes", emptyJsonObject())
                            val datapoint: String = data.data
                                .getJsonObject("datapoint", emptyJsonObject())
                                .toString()
                            val time: Long = data.data.getLong("time", -1)

                            val event = Event(name, attributes, datapoint, time)

                            // The built event goes to the triggered handler, which chooses whether
                            // an in-app is shown for it.
                            InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                                .showTriggeredInAppIfPossible(event)
                        } catch (e: Throwable) {
                            sdkInstance.logger.log(LogLevel.ERROR, e) {
                                "$tag onAction() : "
                            }
                        }
                    }
                else -> {
                    // Do nothing
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onAction() : "
            }
        }
    }

    companion object {

        private const val TAG = "InApp_10.2.0_InAppStateObserverCompanion"

        /**
         * Holds the observers keyed by instance id, so each SDK instance has its own observer.
         */
        private var stateObserver = CachedInstanceProvider<InAppStateObserver>()

        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log {
                "$TAG setupStateObserver() : "
            }
            // The notifier registration sits inside the builder block. Registration is therefore
            // tied to building the cached observer, not to each setup call.
            stateObserver.getOrPut(sdkInstance.instanceMeta.instanceId) {
                val observer = InAppStateObserver(context, sdkInstance)
                sdkInstance.logger.log {
                    "$TAG setupStateObserver() : " +
                        "setting up core event listener for instance ${sdkInstance.instanceMeta.instanceId}"
                }
                // The same observer is added for app state, user state, SDK tracking state and
                // action notifications, and it is returned from the block to be cached.
                Notifier.addAppStateObserver(sdkInstance, observer)
                Notifier.addUserStateObserver(sdkInstance, observer)
                Notifier.addSdkTrackingStateObserver(sdkInstance, observer)
                Notifier.addActionObserver(sdkInstance, observer)
                observer
            }
        }

        /**
         * This drops only the cache entry for the given id. It is called from de-initialisation
         * after the instance's in-app objects are removed.
         */
        fun removeInstance(instanceId: String) {
            stateObserver.removeInstance(instanceId)
        }
    }
}
