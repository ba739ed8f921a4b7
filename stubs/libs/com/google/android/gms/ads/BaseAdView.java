// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot: it stays empty, since a request never fills. */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId = "";
    private AdListener adListener;
    private boolean destroyed;

    protected BaseAdView(Context context) { super(context); }

    protected BaseAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        // Always fails with no fill; the SDK may load an ad.
        if (listener != null) LoadAdError.failLater(() -> {
            if (!destroyed) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    /** Ends the ad: a destroyed view reports nothing more, a load still pending included. */
    public void destroy() { destroyed = true; }
}
