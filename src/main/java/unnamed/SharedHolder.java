/*
 * Holds a single shared instance; the private constructor blocks creating others.
 */
package unnamed;

public final class SharedHolder {

    public static final SharedHolder INSTANCE = new SharedHolder();

    private SharedHolder() {
    }
}
