// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdView extends BaseAdView {
    private AdSize adSize;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
}
