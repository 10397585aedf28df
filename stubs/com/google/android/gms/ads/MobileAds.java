// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// available here. It loads and shows no ads; it only has the members MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK entry point; initializing the stand-in does nothing. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
