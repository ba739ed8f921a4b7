// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
