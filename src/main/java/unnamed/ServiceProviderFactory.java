/*
 * Creates a new ServiceHandle on each get call from a ServiceInitializer over the context, config,
 * settings and data its providers give, paired with TaskRunners.SHARED.
 */
package unnamed;

import android.content.Context;

public final class ServiceProviderFactory implements InstanceFactory {

    private final ServiceModule module;
    private final InstanceProvider contextProvider;
    private final InstanceProvider configProvider;
    private final InstanceProvider settingsProvider;
    private final InstanceProvider dataProvider;

    @Override
    public final Object get() {
        Context context = (Context) contextProvider.get();
        // Only the context provider is called through get; the other three are cast to
        // ConfigSource, SettingsSource and DataSource and asked directly, so a provider of another
        // type throws ClassCastException.
        ConfigSource configSource = (ConfigSource) configProvider;
        AdConfig config = configSource.config();
        SettingsSource settingsSource = (SettingsSource) settingsProvider;
        Settings settings = settingsSource.settings();
        DataSource dataSource = (DataSource) dataProvider;
        DataStore data = dataSource.data();
        ServiceInitializer initializer = new ServiceInitializer(context, config, settings, data);
        return new ServiceHandle(initializer, TaskRunners.SHARED);
    }

    public ServiceProviderFactory(ServiceModule module, InstanceProvider contextProvider, InstanceProvider configProvider, InstanceProvider settingsProvider, InstanceProvider dataProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.settingsProvider = settingsProvider;
        this.dataProvider = dataProvider;
    }
}
