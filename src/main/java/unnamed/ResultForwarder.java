/*
 * Forwards a result's details to the mediation callback. A RemoteException from the callback is
 * logged, not rethrown. The wrapper constructor argument is not kept.
 */
package unnamed;

import android.os.RemoteException;

final class ResultForwarder implements ResultListener {
    final MediationCallback callback;
    final MediationListener listener;

    @Override
    public final void onResult(AdResult result) {
        try {
            this.callback.reportResult(result.getDetails());
        } catch (RemoteException e) {
            ClientLog.error("", e);
        }
    }

    ResultForwarder(MediationAdapterWrapper wrapper, MediationCallback callback, MediationListener listener) {
        this.callback = callback;
        this.listener = listener;
    }
}
