/*
 * Release that takes effect once. The first call to release, under a private lock, sets the
 * released flag and adds two callback pairs to the CallbackTask. Later calls see the flag, log and
 * return without adding anything.
 */
package unnamed;

public final class ReleaseTask extends CallbackTask {
    private final ReleaseCallback callback;
    private final Object lock;
    private boolean released;

    public final void release() {
        AdLog.verbose("release: Trying to acquire lock");
        synchronized (lock) {
            AdLog.verbose("release: Lock acquired");
            if (released) {
                AdLog.verbose("release: Lock already released");
                return;
            }
            released = true;
            // Both pairs are added inside the lock, with the step handler pair ahead of the
            // completion pair.
            addCallbacks(new ReleaseStepHandler(this), new DefaultFailureHandler());
            addCallbacks(new ReleaseCompletionHandler(this), new ReleaseFailureHandler(this));
        }
        // Reached only on a call that performed the release, since the early return above skips
        // it.
        AdLog.verbose("release: Lock released");
    }

    public ReleaseTask(ReleaseCallback callback) {
        this.lock = new Object();
        this.callback = callback;
    }

    /**
     * Package-level accessor for the callback given to the constructor.
     */
    static ReleaseCallback getCallback(ReleaseTask releaseTask) {
        return releaseTask.callback;
    }
}
