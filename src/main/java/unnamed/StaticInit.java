/*
 * initialize has an empty body, so calling it does nothing beyond loading this class.
 */
package unnamed;

public abstract class StaticInit {

    public static void initialize() {
    }
}
