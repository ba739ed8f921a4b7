/*
 * Shows a single media-control notification with a custom layout. Its play/pause button and its
 * swipe-away action both broadcast to AudioPlayerReceiver. createNotification stores the playing
 * state and title in this object's shared fields, and showNotification then reads them. On Android
 * 13 and later it first checks POST_NOTIFICATIONS and, if that permission is missing, asks through
 * the activity and shows the notification only when it is granted. Every post uses id 0, so each
 * call replaces the previous notification, while dismissNotification clears all of the app's
 * notifications.
 */
package com.callavia.android.mediaplayer

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.callavia.android.R
import com.callavia.android.base.BaseActivity

object AudioNotification {
    private const val NOTIFICATION_CHANNEL_ID = "CHANNEL_AUDIO"
    private const val NOTIFICATION_CHANNEL_NAME = "AUDIO PLAYER"

    const val ACTION_AUDIO_DISMISS = "ACTION_DISMISS"
    const val ACTION_AUDIO_PLAY = "ACTION_PLAY"

    /**
     * Read by showNotification to choose the pause or play icon. It is set on each
     * createNotification call.
     */
    private var isPlaying = false

    /**
     * Kept between calls, so it is the title used for both the collapsed and the expanded layouts.
     */
    var text = ""

    fun createNotification(activity: BaseActivity, isPlaying: Boolean, text: String) {
        this.isPlaying = isPlaying
        // An empty title keeps the previous one: calling with "Song A" and then with "" still
        // shows "Song A".
        if (text.isNotEmpty()) this.text = text

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                showNotification(activity)
            } else {
                // Asked through the activity's launcher, registered at its construction.
                activity.checkNotificationPermission { isGranted: Boolean -> if (isGranted) showNotification(activity) }
            }
        } else {
            showNotification(activity)
        }

    }

    private fun showNotification(activity: Activity) {
        val notificationLayout =
            RemoteViews(activity.packageName, R.layout.status_bar_player)
        notificationLayout.setTextViewText(R.id.notif_title, text)


        // While audio is playing, the button shows the pause icon, and otherwise it shows the play
        // icon.
        notificationLayout.setImageViewResource(
            R.id.notifi_play,
            if (isPlaying) {
                R.drawable.ic_pause
            } else
                R.drawable.ic_play
        )

        val largeIcon: Bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_launcher_foreground)

        val notificationManager = NotificationManagerCompat.from(activity)

        val actionPauseOrPlay = Intent(activity, AudioPlayerReceiver::class.java).setAction(ACTION_AUDIO_PLAY)
        // This intent uses request code 0, as the dismiss intent does. The two still resolve to
        // separate PendingIntents because their actions differ.
        val pendingPlayOrPause = PendingIntent.getBroadcast(activity, 0,
            actionPauseOrPlay, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Create a Notification Channel (for Android 8.0 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with the same id does not add a second channel.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // Create a Notification Builder
        val notification = NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music)
            .setContentTitle(text)
            .setContentText("")
            .setLargeIcon(largeIcon)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCustomBigContentView(notificationLayout)
            .setCustomContentView(notificationLayout)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDeleteIntent(createOnDismissedIntent(activity))
            .build()

        notificationLayout.setOnClickPendingIntent(R.id.notifi_play, pendingPlayOrPause)

        // Check notification permission before showing
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The fixed id 0 makes each post replace the previous audio notification instead of
            // stacking a new one.
            notificationManager.notify(0, notification)
        }
    }

    fun dismissNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This removes every notification this app has posted, not only the audio one.
        notificationManager.cancelAll() // Remove any previous notifications
    }

    private fun createOnDismissedIntent(context: Context): PendingIntent {
        val intent = Intent(context, AudioPlayerReceiver::class.java)
        intent.action = ACTION_AUDIO_DISMISS
        // This is built from the application context and carries ACTION_AUDIO_DISMISS, so swiping
        // the notification away notifies AudioPlayerReceiver.
        return PendingIntent.getBroadcast(
            context.applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }
}
