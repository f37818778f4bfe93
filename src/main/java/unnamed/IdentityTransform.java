/*
 * A stateless singleton Transform that casts its argument to TransformInput and returns that same
 * object, throwing ClassCastException for any other type.
 */
package unnamed;

public final class IdentityTransform implements Transform {
    public static final IdentityTransform INSTANCE = new IdentityTransform();

    private IdentityTransform() {
    }

    @Override
    public final Object apply(Object obj) {
        TransformInput input = (TransformInput) obj;
        TransformSetting setting = TransformDefaults.DEFAULT_SETTING;
        return input;
    }
}
