/*
 * Receives paid-event listener calls over Binder. asInterface returns a local implementation when
 * one exists in this process, or otherwise a proxy. The stub decodes incoming transactions: code 1
 * carries an AdValueParcel passed to onPaidEvent, and code 2 asks isActive and writes the answer
 * as 1 or 0. For any other code it returns false so the caller can handle it.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class OnPaidEventListenerStub extends BaseBinderStub implements PaidEventListener {
  public static PaidEventListener asInterface(IBinder iBinder) {
    // A null binder gives a null listener rather than a proxy.
    if (iBinder == null) {
      return null;
    }
    IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    // A local object means caller and listener share a process, so calls go directly without
    // marshalling parcels.
    if (iInterface instanceof PaidEventListener) {
      return (PaidEventListener) iInterface;
    }
    return new PaidEventListenerProxy(iBinder);
  }

  public OnPaidEventListenerStub() {
    super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    if (code == 1) {
      AdValueParcel value = (AdValueParcel) ParcelHelper.readParcelable(data, AdValueParcel.CREATOR);
      ParcelHelper.checkFullyRead(data);
      onPaidEvent(value);
      reply.writeNoException();
    } else if (code != 2) {
      return false;
    } else {
      boolean active = isActive();
      reply.writeNoException();
      int marker = ParcelHelper.marker;
      reply.writeInt(active ? 1 : 0);
    }
    return true;
  }
}
