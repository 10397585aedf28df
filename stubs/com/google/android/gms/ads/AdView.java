// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// available here. It loads and shows no ads; it only has the members MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view of size 0x0 in place of a banner; it never loads or draws an ad. */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Loads nothing: the listener, if any, is told at once that no ad is available (code 3, no fill). */
    public void loadAd(AdRequest request) {
        if (adListener != null) adListener.onAdFailedToLoad(3);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
