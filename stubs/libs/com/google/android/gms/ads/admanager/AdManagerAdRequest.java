// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder extends AdRequest.Builder {
        /**
         * Ignored, unlike the SDK's targeting.
         */
        public Builder addCustomTargeting(String key, String value) { return this; }

        @Override
        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
