package com.moengage.core.internal.utils

import com.moengage.core.internal.logger.Logger

internal class PendingTaskQueue(
    private val tag: String,
    private val isReadyProvider: () -> Boolean
) {

    private val lock = Any()

    private val tasks = mutableListOf<() -> Unit>()

    /**
     * Executes the given [task] immediately if the component is ready (as determined by [isReadyProvider]),
     * or queues it for later execution once [flush] is called.
     */
    fun executeOrQueue(task: () -> Unit) {
        // Readiness is checked under the lock, so a task cannot slip into the list while flush is
        // draining it.
        synchronized(lock) {
            if (isReadyProvider()) {
                Logger.print { "$tag executeOrQueue() : ready, executing task" }
                executeSafely(task)
            } else {
                Logger.print { "$tag executeOrQueue() : not ready, queuing task" }
                tasks.add(task)
            }
        }
    }

    /**
     * Flushes all pending tasks, executing them in FIFO order.
     * After this call, the queue is empty.
     *
     * Thread-safety: The entire flush operation is performed under lock,
     * ensuring no race condition between flush() and executeOrQueue().
     */
    fun flush() {
        synchronized(lock) {
            Logger.print { "$tag flush() : executing ${tasks.size} pending tasks" }

            // The list is copied and cleared before running. A task that queues more work adds to
            // the fresh list instead of the one being iterated, and that work waits for the next
            // flush.
            val snapshot = tasks.toList()
            tasks.clear()

            for (task in snapshot) {
                executeSafely(task)
            }

            Logger.print { "$tag flush() : completed" }
        }
    }

    /**
     * Clears all pending tasks without executing them.
     */
    fun clear() {
        synchronized(lock) {
            Logger.print { "$tag clear() : discarding ${tasks.size} pending tasks" }
            tasks.clear()
        }
    }

    /**
     * Failures are logged and swallowed so one bad task does not stop the rest of a flush.
     */
    private fun executeSafely(task: () -> Unit) {
        try {
            task.invoke()
        } catch (t: Throwable) {
            Logger.print(1, t) { "$tag executeSafely() : " }
        }
    }
}
