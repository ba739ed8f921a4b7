// Stand-in for PAL's NonceRequest (the PAL SDK is not served here): holds the values the app sets
// through its builder. Nothing is sent anywhere.
package com.google.ads.interactivemedia.pal;

public final class NonceRequest {
    public final String descriptionURL;
    public final String sessionId;
    public final int videoPlayerHeight;
    public final int videoPlayerWidth;

    private NonceRequest(Builder b) {
        descriptionURL = b.descriptionURL;
        sessionId = b.sessionId;
        videoPlayerHeight = b.videoPlayerHeight;
        videoPlayerWidth = b.videoPlayerWidth;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String descriptionURL = "";
        private String sessionId = "";
        private int videoPlayerHeight;
        private int videoPlayerWidth;

        public Builder descriptionURL(String url) { descriptionURL = url; return this; }
        /**
         * In this stub iconsSupported, playerType, playerVersion, willAdAutoPlay and
         * willAdPlayMuted ignore their argument and keep nothing, unlike PAL, whose request
         * carries these values.
         */
        public Builder iconsSupported(boolean supported) { return this; }
        public Builder playerType(String type) { return this; }
        public Builder playerVersion(String version) { return this; }
        public Builder sessionId(String id) { sessionId = id; return this; }
        public Builder videoPlayerHeight(int height) { videoPlayerHeight = height; return this; }
        public Builder videoPlayerWidth(int width) { videoPlayerWidth = width; return this; }
        public Builder willAdAutoPlay(boolean autoPlay) { return this; }
        public Builder willAdPlayMuted(boolean muted) { return this; }

        public NonceRequest build() { return new NonceRequest(this); }
    }
}
