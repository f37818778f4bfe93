/*
 * Broadcast receiver that sets its monitor's user-present flag to true on USER_PRESENT and to
 * false on SCREEN_OFF. Any other action leaves the flag unchanged.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
    final ScreenStateMonitor owner;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action matches neither branch instead of
        // throwing.
        if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
            ScreenStateMonitor.setUserPresent(this.owner, true);
        } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
            ScreenStateMonitor.setUserPresent(this.owner, false);
        }
    }

    ScreenStateReceiver(ScreenStateMonitor monitor, ReceiverAccess access) {
        this.owner = monitor;
    }
}
