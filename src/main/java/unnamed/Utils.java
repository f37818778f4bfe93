package unnamed;

public abstract class Utils extends Object {

  /**
   * Intentionally empty; calling it has no effect.
   */
  public static void doNothing() {
    // Nothing to do.
  }
}
