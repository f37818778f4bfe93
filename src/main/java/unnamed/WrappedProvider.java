package unnamed;

public final class WrappedProvider implements ValueFactory {
    private final ListenerModule source;
    private final ValueProvider fallback;

    @Override
    public final Object get() {
        return new ListenerWithExecutor(((AdLoadListener) fallback.get()), AdExecutors.sequentialExecutor);
    }

    public WrappedProvider(ListenerModule source, ValueProvider fallback) {
        this.source = source;
        this.fallback = fallback;
    }
}
