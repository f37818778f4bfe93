/*
 * A MarkerType with a single shared instance and no state; the private constructor prevents any
 * other instance.
 */
package unnamed;

public final class Singleton implements MarkerType {
    public static final Singleton INSTANCE = new Singleton();

    private Singleton() {
    }
}
