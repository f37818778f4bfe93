/*
 * Supplies a native ad view delegate for a layout and overlay through three overrides: a remote
 * API call, a local build, or an empty fallback. The local build uses the broker's in-process
 * factory, or, with a flag on, loads a creator by class name and asks it for the delegate.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.widget.FrameLayout;

final class NativeAdViewDelegateTask extends ClientApiTask {

    final ClientBroker clientBroker;

    final FrameLayout layout;

    final Context context;

    final FrameLayout overlay;

    @Override
    protected final Object createFallback() {
        // The fallback logs its use under native_ad_view_delegate and always returns a non-null
        // empty delegate.
        ClientBroker.logFallback(context, "native_ad_view_delegate");
        return new EmptyNativeAdViewDelegate();
    }

    @Override
    public final Object createRemote(RemoteClientApi api) {
        // The remote path passes only the wrapped layout and overlay, not the context.
        return api.createNativeAdViewDelegate(Wrappers.wrap(layout), Wrappers.wrap(overlay));
    }

    @Override
    public final Object createLocal() {
        AdFlags.initialize(context);
        // Without the flag the delegate is built by the in-process factory
        if (!(Boolean) FlagRegistry.getReader().read(AdFlags.NATIVE_AD_VIEW_DELEGATE_CREATOR)) {
            return ClientBroker.getLocalDelegateFactory(clientBroker).createNativeAdViewDelegate(context, layout, overlay);
        }
        try {
            WrappedObject wrappedContext = Wrappers.wrap(context);
            WrappedObject wrappedLayout = Wrappers.wrap(layout);
            WrappedObject wrappedOverlay = Wrappers.wrap(overlay);
            NativeAdViewDelegateCreator creator = (NativeAdViewDelegateCreator) RemoteCreatorLoader.load(context, "com.google.android.gms.ads.ChimeraNativeAdViewDelegateCreatorImpl", NativeAdViewDelegateCreatorStub::asInterface);
            return NativeAdViewDelegateStub.asInterface(creator.newNativeAdViewDelegate(wrappedContext, wrappedLayout, wrappedOverlay, 234310000));
        }
        catch (CreatorLoadException | RemoteException | NullPointerException exception) {
            // On a load, remote or null-pointer failure the broker gets a reporter for this
            // context, the exception is reported under the broker method's tag, and null is
            // returned instead of a delegate.
            ClientBroker.setExceptionReporter(clientBroker, ExceptionReporters.forContext(context));
            ClientBroker.getExceptionReporter(clientBroker).report(exception, "ClientApiBroker.createNativeAdViewDelegate");
            return null;
        }
    }

    NativeAdViewDelegateTask(ClientBroker broker, FrameLayout layout, FrameLayout overlay, Context context) {
        clientBroker = broker;
        this.layout = layout;
        this.overlay = overlay;
        this.context = context;
    }
}
