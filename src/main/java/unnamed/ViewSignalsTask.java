/*
 * Collects view signals by calling a static method with the anchor view, activity and a text flag,
 * then storing two longs and, when the flag is on, a text value in signals.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

public final class ViewSignalsTask extends SignalTask {
    private final Activity activity;

    private final View anchorView;

    public ViewSignalsTask(com.google.android.gms.internal.ads.l0 source, String classPrefix, String methodSuffix, TaskConfig config, int order, int signalType, View view, Activity activity) {

        super(source, "", "", config, order, 62);
        this.anchorView = view;
        this.activity = activity;
    }

    @Override
    protected final void collectSignal() throws IllegalAccessException, InvocationTargetException {
        // Without an anchor view no method is invoked and signals stay as they were.
        if (anchorView == null) {
            return;
        }
        boolean includeText = (Boolean) FlagRegistry.getReader().read(AdFlags.EXTENDED_VIEW_SIGNALS);
        // The invocation runs outside the lock; only the writes into signals are synchronized.
        // Result slots 0 and 1 must hold Longs, and slot 2, read only when the flag is set, a
        // String.
        Object[] result = (Object[]) method.invoke(null, this.anchorView, this.activity, includeText);
        synchronized (signals) {
            signals.setFirstViewSignal((Long) result[0]);
            signals.setSecondViewSignal((Long) result[1]);
            if (includeText) {
                signals.setViewText((String) result[2]);
            }
        }
    }
}
