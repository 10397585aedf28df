// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// available here. It loads and shows no ads; it only has the members MainActivity calls.
package com.google.android.gms.ads;

/** An ad request; the stand-in carries nothing, since nothing is requested. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        /**
         * Ignores the device id, unlike the SDK, which marks that device to receive test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
