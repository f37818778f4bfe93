// Stand-in for the ad library's start-up result (carries nothing).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
