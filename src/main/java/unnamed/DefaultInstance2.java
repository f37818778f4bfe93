package unnamed;

/**
 * A singleton with only a private constructor, so INSTANCE is the only instance.
 */
public final class DefaultInstance2
    implements SingletonMarker {

  public static final DefaultInstance2 INSTANCE = new DefaultInstance2();

  private DefaultInstance2() {}
}
