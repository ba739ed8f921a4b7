// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad service, so a
// request never fills (the load reports a failure, no ad) and nothing is sent.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    private LoadAdError(String message) { this.message = message; }

    public String getMessage() { return message; }

    static LoadAdError noFill() { return new LoadAdError("No fill."); }

    /** Reports the failure the way the SDK does: later, on the main thread. */
    static void failLater(Runnable report) { new android.os.Handler(android.os.Looper.getMainLooper()).post(report); }

    public static <T> void noFill(final AdLoadCallback<T> callback) {
        if (callback != null) failLater(() -> callback.onAdFailedToLoad(noFill()));
    }
}
