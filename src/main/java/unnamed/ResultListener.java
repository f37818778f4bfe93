/*
 * Binder interface for receiving payload data, a success signal or an integer error code.
 */
package unnamed;

import android.os.IInterface;

public interface ResultListener extends IInterface {
    void onData(EventPayload data);
    void onSuccess();
    void onErrorCode(int errorCode);
}
