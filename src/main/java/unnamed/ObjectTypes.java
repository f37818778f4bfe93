/*
 * Describes an object by its simple class name; null input throws.
 */
package unnamed;

public abstract class ObjectTypes {

    public static Descriptor describeClass(Object object) {
        Class<?> type = object.getClass();
        return new Descriptor(type.getSimpleName(), null);
    }
}
