// Stand-in for Google's User Messaging Platform (consent), which no registry here serves: consent
// needs nothing here, so no form is ever required and ads may be requested.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
