/*
 * Holds one DefaultsStore, created when the class initializes, and returns that same instance on
 * every call.
 */
package unnamed;

abstract class SingletonHolder {
    private static final DefaultsStore INSTANCE = new DefaultsStore();

    static DefaultsStore getInstance() {
        return INSTANCE;
    }
}
