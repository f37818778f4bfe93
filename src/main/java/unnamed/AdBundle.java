/*
 * An immutable holder that keeps a request context, ad request info and signal bundle together.
 * All three are set once in the constructor, stored as given and returned unchanged by the
 * getters.
 */
package unnamed;

public final class AdBundle {
    private final RequestContext context;
    private final AdRequestInfo request;
    private final SignalBundle signals;

    public AdBundle(RequestContext context, AdRequestInfo request, SignalBundle signals) {
        this.context = context;
        this.request = request;
        this.signals = signals;
    }

    public final SignalBundle getSignals() {
        return this.signals;
    }

    public final AdRequestInfo getRequest() {
        return this.request;
    }

    public final RequestContext getContext() {
        return this.context;
    }
}
