/*
 * Each get() wraps the given provider's value in a new ListenerSet. That provider must be a
 * SetValueProvider, or the cast throws ClassCastException.
 */
package unnamed;

public final class SetProvider implements ValueFactory {
    private final ValueProvider provider;

    @Override
    public final Object get() {
        SetValueProvider setProvider = (SetValueProvider) this.provider;
        return new ListenerSet(setProvider.get());
    }

    public SetProvider(ValueProvider provider) {
        this.provider = provider;
    }
}
