// Stand-in for PAL's ConsentSettings (the PAL SDK is not served here): the consent values the app
// passes to the nonce loader.
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
    public final boolean allowStorage;

    private ConsentSettings(boolean allowStorage) {
        this.allowStorage = allowStorage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean allowStorage;

        public Builder allowStorage(boolean allow) { allowStorage = allow; return this; }

        public ConsentSettings build() { return new ConsentSettings(allowStorage); }
    }
}
