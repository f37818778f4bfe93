/*
 * Builds a new DependentService on every get call from what the provider returns, cast to
 * ServiceDependency; any other type throws ClassCastException.
 */
package unnamed;

public final class DependentServiceFactory implements InstanceFactory {

    private final InstanceProvider provider;

    @Override
    public final DependentService get() {
        ServiceDependency dependency = (ServiceDependency) provider.get();
        return new DependentService(dependency);
    }

    public DependentServiceFactory(InstanceProvider provider) {
        this.provider = provider;
    }
}
