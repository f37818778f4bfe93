/*
 * A ValueFactory whose get returns the shared lightweight executor after a null check; getInstance
 * delegates to DefaultProviderHolder.
 */
package unnamed;

public final class DefaultProvider implements ValueFactory {
    @Override
    public final Object get() {
        TaskExecutor executor = AdExecutors.lightweightExecutor;
        NullChecks.checkNotNull(executor);
        return executor;
    }

    public static DefaultProvider getInstance() {
        return DefaultProviderHolder.get();
    }
}
