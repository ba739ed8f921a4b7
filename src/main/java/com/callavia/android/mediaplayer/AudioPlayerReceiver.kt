package com.callavia.android.mediaplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The audio notification's actions: its play button toggles the player, and swiping the
 * notification away pauses the player and lets the listeners remove the notification.
 */
class AudioPlayerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            AudioNotification.ACTION_AUDIO_PLAY -> AudioPlayer.togglePlayer()
            AudioNotification.ACTION_AUDIO_DISMISS -> AudioPlayer.pausePlayer(dismissNotification = true)
        }
    }
}
