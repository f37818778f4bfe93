/*
 * Turns a binder into a ClearcutService: an object in the same process is returned as it is, and
 * any other binder is wrapped in a ClearcutProxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ClearcutStub extends BinderStub
        implements ClearcutService {

    public static ClearcutService asInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.clearcut.IClearcut");
        if (iInterface instanceof ClearcutService) {
            return (ClearcutService) iInterface;
        }
        return new ClearcutProxy(iBinder);
    }

    protected ClearcutStub() {
        super("com.google.android.gms.ads.clearcut.IClearcut");
    }
}
