/*
 * Keeps an on/off flag for a named registration and registers or unregisters the name with the
 * ServiceRegistry tracker, on the application context, only when the flag really changes;
 * StateChange events drive it through onStateChanged.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public final class AppStateTracker implements StateListener {

    private final String name;

    private final Context appContext;

    private boolean enabled;

    private final Object lock;

    public final void setEnabled(boolean enabled) {
        // If the tracker does not support this context, the call returns before the flag is
        // touched, so enabled keeps its old value.
        if (!ServiceRegistry.getTracker().isSupported(appContext)) {
            return;
        }
        synchronized (lock) {
            if (this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            // The flag is still stored when the name is null or empty, but no register or
            // unregister call is made.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            if (this.enabled) {
                ServiceRegistry.getTracker().register(appContext, name);
            } else {
                ServiceRegistry.getTracker().unregister(appContext, name);
            }
        }
    }

    public AppStateTracker(Context context, String name) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
        enabled = false;
        lock = new Object();
    }

    public final String getName() {
        return name;
    }

    @Override
    public final void onStateChanged(StateChange change) {
        setEnabled(change.enabled);
    }
}
