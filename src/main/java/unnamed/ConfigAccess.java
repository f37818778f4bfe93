/*
 * Gives static entry points for reading typed configuration flags by key, each passing straight
 * through to FlagReader or FlagPlatform. Numeric readers take a default plus min and max bounds.
 * The two methods ending in For also pass a build id and a config object along unchanged.
 */
package unnamed;

public abstract class ConfigAccess {
  public static final int getDefaultInt() {
    return FlagPlatform.defaultInt();
  }

  public static final int getIntFlag(String key, int defaultValue, int min, int max) {
    return FlagReader.readInt(key, defaultValue, min, max);
  }

  public static final long getLongFlag(String key, long defaultValue, long min, long max) {
    return FlagReader.readLong(key, defaultValue, min, max);
  }

  /**
   * Unlike getStringFlagWithDefault, this reads through FlagPlatform and takes no default.
   */
  public static final String getStringFlag(String key) {
    return FlagPlatform.readString(key);
  }

  public static final String getStringFlagWithDefault(String key, String defaultValue) {
    return FlagReader.readString(key, defaultValue);
  }

  public static final boolean getBooleanFlag(String key, boolean defaultValue) {
    return FlagReader.readBoolean(key, defaultValue);
  }

  public static int getIntFlagFor(String key, int defaultValue, int min, int max, int buildId, Object config) {
    return FlagReader.readIntDefault(key, defaultValue, min, max, buildId, config);
  }

  public static long getLongFlagFor(String key, long defaultValue, long min, long max, int buildId, Object config) {
    return FlagReader.readLongDefault(key, defaultValue, min, max, buildId, config);
  }



}
