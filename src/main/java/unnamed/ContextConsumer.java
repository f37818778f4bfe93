/*
 * An ItemConsumer that casts each accepted object to ContextAware and attaches the stored Context
 * to it; an item of any other type throws ClassCastException.
 */
package unnamed;

import android.content.Context;

public final class ContextConsumer implements ItemConsumer {
    public final Context context;

    @Override
    public final void accept(Object obj) {
        ((ContextAware) obj).attachContext(this.context);
    }

    public ContextConsumer(Context context) {
        this.context = context;
    }
}
