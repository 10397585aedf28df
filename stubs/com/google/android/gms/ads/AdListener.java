// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// available here. It loads and shows no ads; it only has the members MainActivity calls.
package com.google.android.gms.ads;

/** Ad event callbacks; all do nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
