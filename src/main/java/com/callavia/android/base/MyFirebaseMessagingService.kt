/*
 * Receives Firebase Cloud Messaging messages and token refreshes, passing each one to
 * Customer.io's handler first. For messages with a data payload, it also logs an analytics event
 * and rebroadcasts the asset fields inside the app process under REMOTE_MESSAGE, with the
 * analytics bundle attached. New tokens are only forwarded to Customer.io.
 */
package com.callavia.android.base

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.getUTCTimestamp

import io.customer.messagingpush.CustomerIOFirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        CustomerIOFirebaseMessagingService.onMessageReceived(applicationContext, remoteMessage)

        // Any failure while building the event or broadcast is printed and swallowed, so it never
        // escapes the service callback.
        try {
            Log.d("RemoteMessage", remoteMessage.data.toString())
            // Notification-only messages have an empty data map and produce no event or broadcast.
            // Missing keys become empty strings in the analytics bundle but null extras on the
            // intent.
            if (remoteMessage.data.isNotEmpty()) {
                val eventBundle = Bundle()
                eventBundle.putString("message_name", remoteMessage.data["asset_title"] ?: "")
                eventBundle.putString("asset_id", remoteMessage.data["asset_id"] ?: "")
                eventBundle.putString("device_time", getUTCTimestamp())
                eventBundle.putString("message_id", remoteMessage.messageId ?: "")
                AnalyticsCollector.sendFirebaseEvent("app_notification_foreground", eventBundle)

                val intent = Intent(REMOTE_MESSAGE)
                intent.putExtra(ASSET_TITLE, remoteMessage.data["asset_title"])
                intent.putExtra(ASSET_ID, remoteMessage.data["asset_id"])
                intent.putExtra(ASSET_TYPE, remoteMessage.data["asset_type"])
                intent.putExtra(ASSET_URL, remoteMessage.data["url"])
                intent.putExtra(ASSET_BUNDLE_DATA, eventBundle)

                // A local broadcast reaches only receivers registered in this process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        CustomerIOFirebaseMessagingService.onNewToken(applicationContext, token)
    }
}
