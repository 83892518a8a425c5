/*
 * Drops the debugger's cached instance for one SdkInstance once the SDK reports that it has been
 * de-initialised. onStateChange reacts only to that state and then either runs deInitialise
 * immediately or hands it to the instance's task handler. deInitialise removes the entry keyed by
 * the instance id from DebuggerInstanceProvider. Both steps catch every Throwable and log it, so
 * errors are not passed back to whoever notifies the observer.
 */
package com.moengage.sdk.debugger.internal.observers

import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.sdk.debugger.internal.DebuggerInstanceProvider

internal class DebuggerStateObserver(
  private val sdkInstance: SdkInstance,
) : SdkTrackingStateObserver {

  private val tag = "SDKDebugger_2.4.0DebuggerStateObserver"

  override fun onStateChange(data: SdkTrackingStateData) {
    try {
      sdkInstance.logger.log {
        "$tag onStateChange() : "
      }
      // Only SDK_DE_INITIALISED is acted on; every other state falls through to the empty else
      // branch.
      when (data.state) {
        SdkTrackingState.SDK_DE_INITIALISED -> {
          // The dispatch mode is fixed here, so when async handling is requested the when below
          // takes the SUBMIT_RUNNABLE branch and the empty task data is not read.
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
      sdkInstance.logger.log(LogLevel.ERROR, e) {
        "$tag onStateChange() : "
      }
    }
  }

  /**
   * Runs either on the notifying thread or on a task handler thread, depending on
   * shouldHandleAsync; a failure while removing is logged and not rethrown.
   */
  private fun deInitialise() {
    try {
      sdkInstance.logger.log {
        "$tag deInitialise(): "
      }
      // remove instance
      DebuggerInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
    } catch (e: Throwable) {
      sdkInstance.logger.log(LogLevel.ERROR, e) {
        "$tag deInitialise() : "
      }
    }
  }
}
