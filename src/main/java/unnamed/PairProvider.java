/*
 * Each get() builds a new SignalCollectorTask from the first provider's value and the second
 * provider's value cast to TaskExecutor.
 */
package unnamed;

public final class PairProvider implements ValueFactory {
    private final ValueProvider firstProvider;
    private final ValueProvider secondProvider;

    @Override
    public final SignalCollectorTask get() {
        // The first provider must be a SignalCollectorFactory, or this cast throws
        // ClassCastException.
        SignalCollectorFactory factory = (SignalCollectorFactory) this.firstProvider;
        return new SignalCollectorTask(factory.get(), (TaskExecutor) this.secondProvider.get());
    }

    public PairProvider(ValueProvider firstProvider, ValueProvider secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }
}
