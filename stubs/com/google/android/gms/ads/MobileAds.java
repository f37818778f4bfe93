// Stand-in for the ad library's start-up call: initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import unnamed.InitializationStatus;
import unnamed.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
