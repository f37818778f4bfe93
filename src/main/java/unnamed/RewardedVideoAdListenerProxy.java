/*
 * Client-side Binder proxy that turns each rewarded video ad callback into a transaction on the
 * remote listener, each with its own fixed code from 1 to 8. Most calls carry no arguments.
 * onRewarded writes the reward as a binder, and onVideoError writes the error code. The codes must
 * match what the remote side expects for the same interface name.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class RewardedVideoAdListenerProxy extends BaseBinderProxy implements RewardedVideoAdCallback {
    RewardedVideoAdListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }

    @Override
    public final void onAdClosed() {
        // The codes do not follow method order: onAdClosed is 4, while onAdLoaded is 1.
        sendTransaction(4, obtainParcel());
    }

    @Override
    public final void onAdLoaded() {
        sendTransaction(1, obtainParcel());
    }

    @Override
    public final void onVideoStarted() {
        sendTransaction(6, obtainParcel());
    }

    @Override
    public final void onVideoCompleted() {
        sendTransaction(8, obtainParcel());
    }

    @Override
    public final void onAdOpened() {
        sendTransaction(2, obtainParcel());
    }

    @Override
    public final void onAdLeftApplication() {
        sendTransaction(3, obtainParcel());
    }

    @Override
    public final void onRewarded(RewardInfo reward) {
        Parcel data = obtainParcel();
        ParcelHelper.writeBinder(data, reward);
        sendTransaction(5, data);
    }

    @Override
    public final void onVideoError(int errorCode) {
        Parcel data = obtainParcel();
        data.writeInt(errorCode);
        sendTransaction(7, data);
    }
}
