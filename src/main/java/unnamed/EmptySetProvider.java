/*
 * Returns the shared unmodifiable empty set from Collections.emptySet each time a value is
 * requested, after a non-null check.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySetProvider implements ValueFactory {

    private final ProviderModule source;

    public EmptySetProvider(ProviderModule source) {
        this.source = source;
    }

    @Override
    public final Object get() {
        Set<Object> ret = Collections.emptySet();
        NullChecks.ensureNonNull(ret);
        return ret;
    }

}
