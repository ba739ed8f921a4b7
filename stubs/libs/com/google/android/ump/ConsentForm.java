// Stand-in for Google's User Messaging Platform (consent), which no registry here serves: consent
// needs nothing here, so no form is ever required and ads may be requested.
package com.google.android.ump;

public final class ConsentForm {
    private ConsentForm() {}

    public interface OnConsentFormDismissedListener {
        /** The error is null when no form was needed or the form closed normally. */
        void onConsentFormDismissed(FormError error);
    }
}
