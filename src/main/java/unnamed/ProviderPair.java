/*
 * Each get() pairs the primary provider's AdEventListener with the shared background executor in a
 * new ListenerWithExecutor, after a null check on that executor.
 */
package unnamed;

public final class ProviderPair implements ValueFactory {
    private final ValueProvider primary;
    private final ValueProvider secondary;

    @Override
    public final Object get() {
        // A value from primary that is not an AdEventListener throws ClassCastException.
        AdEventListener listener = (AdEventListener) primary.get();
        TaskExecutor executor = AdExecutors.backgroundExecutor;
        NullChecks.checkNotNull(executor);
        return new ListenerWithExecutor(listener, executor);
    }

    public ProviderPair(ValueProvider primary, ValueProvider secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
