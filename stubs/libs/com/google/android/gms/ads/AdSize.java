// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    /**
     * Drops both, unlike the SDK.
     */
    public AdSize(int width, int height) {}
}
