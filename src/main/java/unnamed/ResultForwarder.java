package unnamed;

import android.os.RemoteException;

final class ResultForwarder implements AdResultListener {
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

interface AdResultListener {
    void onResult(AdResult result);
}
