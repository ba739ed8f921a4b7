// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;

/** Loads banners for a unit; a request never fills, so only the failure is reported. */
public final class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        // Always reports no fill, unlike the SDK, which may load an ad.
        if (l != null) LoadAdError.failLater(() -> l.onAdFailedToLoad(LoadAdError.noFill()));
    }

    public static final class Builder {
        private AdListener listener;

        public Builder(Context context, String adUnitId) {}

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener onLoaded, AdSize... sizes) { return this; }

        public Builder withAdListener(AdListener listener) { this.listener = listener; return this; }

        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) { return this; }

        public AdLoader build() { return new AdLoader(listener); }
    }
}
