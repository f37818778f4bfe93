package unnamed;

final class QueueCallback implements FutureListener {
    final SerialTaskQueue outer;
    final QueuedTask item;

    @Override
    public final void onSuccess(Object result) {
        synchronized (this.outer) {
            SerialTaskQueue.setRunningTask(this.outer, null);
            // The completed item leaves the queue.
            SerialTaskQueue.getPendingTasks(this.outer).remove(this.item);
            if (SerialTaskQueue.getState(this.outer) == 1) {
                SerialTaskQueue.runNext(this.outer);
            }
        }
    }

    @Override
    public final void onFailure(Throwable th) {
        synchronized (this.outer) {
            SerialTaskQueue.setRunningTask(this.outer, null);
        }
    }

    QueueCallback(SerialTaskQueue outer, QueuedTask item) {
        this.outer = outer;
        this.item = item;
    }
}
