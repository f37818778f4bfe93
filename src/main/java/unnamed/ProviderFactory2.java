package unnamed;

public final class ProviderFactory2 implements InstanceFactory {

    private final InstanceProvider provider;

    @Override
    public final DependentService get() {
        ServiceDependency dependency = (ServiceDependency) provider.get();
        return new DependentService(dependency);
    }

    public ProviderFactory2(InstanceProvider provider) {
        this.provider = provider;
    }
}
