/*
 * Each get() builds a new ListenerWithExecutor that pairs the provided AdLoadListener with the
 * shared sequential executor. A value from listenerProvider of another type throws
 * ClassCastException.
 */
package unnamed;

public final class WrappedProvider implements ValueFactory {
    private final ListenerModule source;
    private final ValueProvider listenerProvider;

    @Override
    public final Object get() {
        return new ListenerWithExecutor(((AdLoadListener) listenerProvider.get()), AdExecutors.sequentialExecutor);
    }

    public WrappedProvider(ListenerModule source, ValueProvider listenerProvider) {
        this.source = source;
        this.listenerProvider = listenerProvider;
    }
}
