package unnamed;

final class QueueCallback implements FutureListener {
    final SerialTaskQueue outer;
    final QueuedTask item;

    @Override
    public final void onSuccess(Object result) {
        synchronized (this.outer) {
            SerialTaskQueue.setRunningTask(this.outer, null);
            // The item goes back to the head of the queue.
            SerialTaskQueue.getPendingTasks(this.outer).addFirst(this.item);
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
