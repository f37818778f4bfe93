/*
 * Schema factory that supports no class: isSupported is always false, and getInfo throws
 * IllegalStateException.
 */
package unnamed;

final class NoopRegistry implements SchemaInfoFactory {

    @Override
    public final SchemaInfo getInfo(Class clazz) {
        throw new IllegalStateException("This should never be called.");
    }

    @Override
    public final boolean isSupported(Class clazz) {
        return false;
    }
}
