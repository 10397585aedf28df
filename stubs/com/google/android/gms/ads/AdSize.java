// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// available here. It loads and shows no ads; it only has the members MainActivity calls.
package com.google.android.gms.ads;

/** Banner size token; the stand-in only tells sizes apart by identity. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
