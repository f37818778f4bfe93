/*
 * Provides one shared instance; the private constructor keeps others from being created.
 */
package unnamed;

public final class DefaultInstance
    implements SingletonMarker {

  public static final DefaultInstance INSTANCE = new DefaultInstance();

  private DefaultInstance() {}
}
