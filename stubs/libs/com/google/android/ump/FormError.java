// Stand-in for Google's User Messaging Platform (consent), which no registry here serves: consent
// needs nothing here, so no form is ever required and ads may be requested.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
