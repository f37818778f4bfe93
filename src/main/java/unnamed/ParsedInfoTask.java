/*
 * Collects one signal by calling a static method, parsing its string result and storing both
 * parsed parts in signals.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

public final class ParsedInfoTask extends SignalTask {
    public ParsedInfoTask(com.google.android.gms.internal.ads.l0 source, String classPrefix, String methodSuffix, TaskConfig config, int order, int signalType) {

        super(source, "", "", config, order, 51);
    }

    @Override
    protected final void collectSignal() throws IllegalAccessException, InvocationTargetException {
        // The invocation and both setter calls run under the lock on signals, so code locking
        // signals sees both parts updated together.
        synchronized (signals) {
            String raw = (String) method.invoke(null);
            ParsedSignal parsed = new ParsedSignal(raw);
            signals.setPrimarySignal(parsed.primary);
            signals.setSecondarySignal(parsed.secondary);
        }
    }
}
