// Stand-in for the Google Mobile Ads InterstitialAd: the real ad service cannot be reached here.
// loadAd always "loads" on the next main-looper turn (the app sets its listener after loadAd);
// show() on a loaded ad opens and closes it at once, and the ad must be loaded again.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "stand-in ad load, unit " + adUnitId);
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show() called before the ad loaded");
            return;
        }
        loaded = false;
        Log.i(TAG, "stand-in ad shown and closed");
        main.post(() -> {
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }
}
