/*
 * A monitor-guarded flag that threads can wait on. openNow sets it and wakes all waiters,
 * tryConsume reads and clears it in one step, and the await methods block until it is set.
 */
package unnamed;

public final class OpenCondition {
    private final TickSource clock;
    private boolean open;

    public OpenCondition(TickSource clock) {
        this.clock = clock;
        this.open = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized boolean tryConsume() {
        boolean oldState = open;
        open = false;
        return oldState;
    }

    public synchronized boolean openNow() {
        // Returns false without waking anyone if the flag is already open.
        if (open) {
            return false;
        }
        open = true;
        notifyAll();
        return true;
    }

    public synchronized void awaitOpen() throws InterruptedException {
        // Looping on the flag protects against spurious wakeups.
        while (!open) {
            wait();
        }
    }

    public synchronized void awaitUninterruptibly() {
        boolean wasInterrupted = false;
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        // Restores the interrupt status swallowed while waiting, so callers can still see it.
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
