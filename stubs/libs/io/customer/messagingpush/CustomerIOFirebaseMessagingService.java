// Stand-in for Customer.io's push module, which no registry here serves: a messaging service, so
// the messages and tokens handed to it go nowhere and nothing is sent.
package io.customer.messagingpush;

import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;

public final class CustomerIOFirebaseMessagingService {
    private CustomerIOFirebaseMessagingService() {}

    /** Returns whether Customer.io handled the message: it never does here. */
    public static boolean onMessageReceived(Context context, RemoteMessage message) {
        return false;
    }

    /**
     * Drops the token; Customer.io registers it.
     */
    public static void onNewToken(Context context, String token) {}
}
