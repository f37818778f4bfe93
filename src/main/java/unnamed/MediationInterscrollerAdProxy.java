/*
 * A client-side Binder proxy for an interscroller ad interface, built on BinderProxyBase with a
 * fixed interface descriptor. Each method sends a transaction with a freshly obtained data parcel
 * and reads one value from the reply. The reply is recycled before the method returns. Transaction
 * code 1 returns the media view as a wrapped binder, code 2 a readiness flag.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class MediationInterscrollerAdProxy extends BinderProxyBase implements InterscrollerAd {
    MediationInterscrollerAdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.mediation.client.IMediationInterscrollerAd");
    }

    @Override
    public final WrappedObject getMediaView() {
        Parcel reply = transactAndReadReply(1, obtainData());
        WrappedObject mediaView = WrappedObject.Stub.asInterface(reply.readStrongBinder());
        // The value is read out before recycling, since a recycled parcel must not be read again.
        reply.recycle();
        return mediaView;
    }

    @Override
    public final boolean isReady() {
        Parcel reply = transactAndReadReply(2, obtainData());
        boolean ready = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return ready;
    }
}
