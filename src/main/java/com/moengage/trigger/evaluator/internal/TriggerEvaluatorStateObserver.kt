/*
 * Keeps trigger-evaluator state in step with the SDK's tracking state for one SdkInstance. The
 * companion caches one observer per instance id and registers it with Notifier only when it
 * creates that observer, so repeated setup calls don't add duplicate listeners. A storage-state
 * change is passed to the shared storage handler along with this module's
 * DatabaseMigrationHandler. De-initialisation removes both the evaluator instance and this
 * observer's cache entry, either directly or through the task handler. Exceptions in each path are
 * logged, not rethrown.
 */
package com.moengage.trigger.evaluator.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.storage.handleStorageConfigurationChange
import com.moengage.trigger.evaluator.internal.repository.local.DatabaseMigrationHandler

internal class TriggerEvaluatorStateObserver(
  private val context: Context,
  private val sdkInstance: SdkInstance
) : SdkTrackingStateObserver {

  private val tag = "TriggerEvaluator_2.5.0_TriggerEvaluatorStateObserver"

  override fun onStateChange(data: SdkTrackingStateData) {
    try {
      sdkInstance.logger.log { "$tag onStateChange() : " }

      when (data.state) {
        // The whole state data goes to handleStorageConfigurationChange, and a new
        // DatabaseMigrationHandler is built for each such event.
        SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
          handleStorageConfigurationChange(
            context,
            sdkInstance,
            data,
            tag,
            DatabaseMigrationHandler()
          )
        }

        SdkTrackingState.SDK_DE_INITIALISED -> {
          // The dispatch mode is fixed, so asynchronous de-initialisation always goes through
          // submitRunnable and the empty task data is not read.
          val type = TaskType.SUBMIT_RUNNABLE
          val taskData: TaskData = TaskData.EmptyTaskData()
          // synchronous handling requested, de-initialise on the calling thread
          if (!data.shouldHandleAsync) {
            deInitialise()
            return
          }
          when (type) {
            TaskType.SUBMIT_JOB -> {
              val jobTaskData = taskData as TaskData.JobTaskData
              val job = Job(jobTaskData.jobTag, jobTaskData.isSingleInstanceJob) { deInitialise() }
              sdkInstance.taskHandler.submit(job)
            }
            TaskType.SUBMIT_RUNNABLE -> {
              sdkInstance.taskHandler.submitRunnable { deInitialise() }
            }
            TaskType.EXECUTE_JOB -> {
              val jobTaskData = taskData as TaskData.JobTaskData
              val job = Job(jobTaskData.jobTag, jobTaskData.isSingleInstanceJob) { deInitialise() }
              sdkInstance.taskHandler.execute(job)
            }
            TaskType.EXECUTE_RUNNABLE -> {
              sdkInstance.taskHandler.executeRunnable { deInitialise() }
            }
          }
        }

        else -> {}
      }
    } catch (e: Throwable) {
      sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onStateChange(): " }
    }
  }

  private fun deInitialise() {
    try {
      sdkInstance.logger.log { "$tag deInitialise(): " }

      // remove instance
      TriggerEvaluatorInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)

      // Clearing the companion cache too means a later setupStateObserver call for this id creates
      // and registers a new observer instead of finding this one.
      removeInstance(sdkInstance.instanceMeta.instanceId)
    } catch (e: Throwable) {
      sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deInitialise() : " }
    }
  }

  companion object {

    private const val TAG = "TriggerEvaluator_2.5.0_TriggerEvaluatorObserverCompanion"

    /**
     * Holds observers keyed by instance id; the Notifier registration happens inside the getOrPut
     * factory, so it depends on this cache having no entry for that id.
     */
    private val stateObserverCache = CachedInstanceProvider<TriggerEvaluatorStateObserver>()

    fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
      sdkInstance.logger.log { "$TAG setupStateObserver() : " }

      // Example: two setup calls for id "A" create and register one observer; after
      // removeInstance("A"), a third call creates and registers a new one.
      stateObserverCache.getOrPut(sdkInstance.instanceMeta.instanceId) {
        return@getOrPut TriggerEvaluatorStateObserver(context, sdkInstance).also {
          sdkInstance.logger.log {
            "$TAG setupStateObserver() : setting up trigger evaluator event listener for instance ${sdkInstance.instanceMeta.instanceId}"
          }
          Notifier.addSdkTrackingStateObserver(sdkInstance, it)
        }
      }
    }

    fun removeInstance(instanceId: String) {
      stateObserverCache.removeInstance(instanceId)
    }
  }
}
