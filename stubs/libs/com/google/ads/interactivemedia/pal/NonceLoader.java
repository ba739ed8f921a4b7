// Stand-in for PAL's NonceLoader (the PAL SDK is not served here). Plain: no nonce is ever made,
// the returned task fails, so the app plays its content without a nonce.
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class NonceLoader {
    public NonceLoader(Context context, ConsentSettings settings) {}

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        // Always fails, unlike PAL's loader.
        return Tasks.forException(new IllegalStateException("no nonce: PAL is not available"));
    }
}
