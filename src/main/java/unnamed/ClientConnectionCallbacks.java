/*
 * Connects once to a remote service, sends one request built from the payload source on the first
 * connection, and then disconnects. Nothing happens until start() is called, and later calls to
 * start() do nothing. All state changes happen under one lock, so a second onConnected callback is
 * ignored. Connection failures and suspensions are ignored, so if the connection never succeeds,
 * no request is sent.
 */
package unnamed;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

final class ClientConnectionCallbacks
        implements ClientApi.ConnectedListener,
                   ClientApi.FailedListener {
    private final RemoteServiceClient client;
    private final RequestSource requestSource;
    private final Object lock = new Object();
    private boolean started = false;
    private boolean connected = false;

    ClientConnectionCallbacks(Context context, Looper looper, RequestSource requestSource) {
        this.requestSource = requestSource;
        // The client reports both connection and failure events back to this object.
        this.client = new RemoteServiceClient(context, looper, this, this, 12800000);
    }

    final void start() {
        synchronized (lock) {
            if (!started) {
                started = true;
                client.connect();
            }
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        synchronized (lock) {
            if (connected) {
                return;
            }
            // handle only the first connection
            connected = true;

            // Any exception from getting the service or submitting the request is swallowed. The
            // finally block still closes the connection, whether or not the send worked.
            try {
                client.getService().submit(new RequestParcel(requestSource.getPayload()));
            } catch (Exception e) {} finally {
                releaseClient();
            }
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionStatus connectionResult) {}

    @Override
    public final void onSuspended(int cause) {}

    /**
     * Java locks are reentrant, so calling this from onConnected while that method holds the lock
     * does not deadlock.
     */
    private final void releaseClient() {
        synchronized (lock) {
            // the request has been sent, so the connection is no longer needed
            if (client.isConnected() || client.isConnecting()) {
                client.disconnect();
            }
            // Sends any binder commands queued by this thread to the kernel now, rather than at
            // the next transaction.
            Binder.flushPendingCommands();
        }
    }
}
