// Stand-in for PAL's NonceManager (the PAL SDK is not served here): the calls the app makes on it.
// The stand-in NonceLoader never hands one out; the signals send nothing.
package com.google.ads.interactivemedia.pal;

import android.view.MotionEvent;

public final class NonceManager {
    private NonceManager() {}

    public String getNonce() { return ""; }
    /**
     * Sends nothing, unlike PAL.
     */
    public void sendAdClick() {}
    public void sendAdTouch(MotionEvent event) {}
    public void sendPlaybackStart() {}
    public void sendPlaybackEnd() {}
}
