// Stand-in for the Google Mobile Ads AdListener: the real ad service cannot be reached here.
// Every callback is a no-op; screens override the ones they need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
