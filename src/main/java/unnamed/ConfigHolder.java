/*
 * An abstract ConfigBase whose subclasses supply config parameters and serialized settings.
 */
package unnamed;

public abstract class ConfigHolder extends ConfigBase {
    public abstract ConfigParameters getConfig();

    public abstract SerializedSettings getSettings();
}
