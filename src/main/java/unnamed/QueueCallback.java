/*
 * A completion listener for one queued task. On success it clears the running task, removes the
 * item from the pending tasks and starts the next task when the queue state is 1. On failure it
 * only clears the running task. Both paths hold the queue's monitor.
 */
package unnamed;

final class QueueCallback implements FutureListener {
    final SerialTaskQueue taskQueue;
    final QueuedTask item;

    @Override
    public final void onSuccess(Object result) {
        synchronized (this.taskQueue) {
            SerialTaskQueue.setRunningTask(this.taskQueue, null);
            // The completed item leaves the queue.
            SerialTaskQueue.getPendingTasks(this.taskQueue).remove(this.item);
            // Only state 1 advances the queue; in any other state it stays idle after this task.
            if (SerialTaskQueue.getState(this.taskQueue) == 1) {
                SerialTaskQueue.runNext(this.taskQueue);
            }
        }
    }

    @Override
    public final void onFailure(Throwable th) {
        synchronized (this.taskQueue) {
            // On failure the item stays in the pending tasks and no next task is started.
            SerialTaskQueue.setRunningTask(this.taskQueue, null);
        }
    }

    QueueCallback(SerialTaskQueue taskQueue, QueuedTask item) {
        this.taskQueue = taskQueue;
        this.item = item;
    }
}
