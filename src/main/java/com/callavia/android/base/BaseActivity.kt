/*
 * Open base activity that does four jobs for any screen built on it. It darkens the status bar
 * icons when the customization config asks for it. It shows a dialog for each foreground push
 * broadcast while the screen is resumed. It reports user interaction to the Chartbeat tracker. It
 * also runs the notification permission flow. The remote-message receiver is registered in
 * onResume and unregistered in onPause, so only a resumed activity reacts to broadcasts.
 * checkNotificationPermission stores its listener in a field that the permission launcher's
 * callback reads later, and both the dialog's Open button and outside callers open assets through
 * openAssetFromNotification.
 */
package com.callavia.android.base

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.chartbeat.androidsdk.Tracker
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.getUTCTimestamp
import com.callavia.android.utilities.openAsset
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
open class BaseActivity : Hilt_BaseActivity() {

    /**
     * Written only by checkNotificationPermission and never cleared, so it holds the latest
     * caller's callback. A second call made before the system answers replaces the first, and the
     * first caller never gets the result.
     */
    private var notificationPermissionListener: ((granted: Boolean) -> Unit)? = null

    /**
     * Created as a property initializer so the launcher is registered before the activity starts,
     * as registerForActivityResult requires. Each answer logs an opt-in or opt-out Firebase event
     * with an empty bundle, then passes the result to the stored listener, if there is one.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            AnalyticsCollector.sendFirebaseEvent(
                if (isGranted) "notification_user_opt_in" else "notification_user_opt_out",
                Bundle()
            )
            notificationPermissionListener?.invoke(isGranted)
        }

    /**
     * Builds a two-button dialog for each REMOTE_MESSAGE broadcast; a missing title extra leaves
     * the message empty.
     */
    private val remoteMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DialogSimpleMessage.Builder()
                .setMessage(intent.getStringExtra(ASSET_TITLE) ?: "")
                .setYesMessage(getString(R.string.open))
                .setYesListener {
                    // Passes the whole extras bundle on, so id, type and url all come from the
                    // same broadcast.
                    openAssetFromNotification(intent.extras)
                }
                .setNoMessage(getString(R.string.dismiss))
                .setNoListener {
                    // Dismiss logs the asset's own analytics bundle, or an empty one if it is
                    // absent, after stamping it with the current UTC time under device_time.
                    val bundle = intent.getBundleExtra(ASSET_BUNDLE_DATA) ?: Bundle()
                    bundle.putString("device_time", getUTCTimestamp())
                    AnalyticsCollector.sendFirebaseEvent("app_notification_foreground_dismiss", bundle)
                }
                .show(supportFragmentManager)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting isAppearanceLightStatusBars to true draws dark status bar icons, meant for a
        // light bar background.
        if (CustomizationConfig.showDarkStatusBar()) {
            val windowInsetsController =
                WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = true
        }
    }

    /**
     * A null bundle does nothing. Missing id, type or url are passed on as empty strings; a push
     * with only a url opens it in the web view.
     */
    fun openAssetFromNotification(extras: Bundle?) {
        extras?.also {
            val id: String = it.getString(ASSET_ID, "")
            val type: String = it.getString(ASSET_TYPE, "")
            // Every asset opened along this path is tagged with the source label
            // push_notification.
            openAsset(this, id, type, "push_notification", it.getString(ASSET_URL, ""))
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairing this with onPause keeps at most one registration alive and limits the dialog to
        // the screen the user can see.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(remoteMessageReceiver, IntentFilter(REMOTE_MESSAGE))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteMessageReceiver)
    }

    /**
     * Does nothing for a logged-out user. ViewModelProvider scoped to this activity returns the
     * same UserViewModel on repeated calls.
     */
    fun verifyUser() {
        if (UserProfile.isLoggedIn()) {
            ViewModelProvider(this).get(UserViewModel::class.java).verifyUser()
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any exception from the config or the tracker is printed and swallowed, so it cannot
        // break touch handling.
        try {
            if (CustomizationConfig.enableChartBeatAnalytics()) {
                Tracker.userInteracted()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The listener gets true at once below Android 13 or when permission is already granted. If
     * Prefs reports an earlier denial, it gets false and a settings dialog appears. Otherwise the
     * system prompt is shown and the answer arrives later through permissionLauncher.
     */
    fun checkNotificationPermission(listener: (Boolean) -> Unit) {
        notificationPermissionListener = listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (Prefs.isNotificationPermissionDenied()) {
                    // False is reported before the dialog appears, so the caller does not wait on
                    // the user's choice in it.
                    notificationPermissionListener?.invoke(false)
                    DialogSimpleMessage.Builder()
                        .setTitle(getString(R.string.notification_permission_was_denied))
                        .setMessage(getString(R.string.notification_settings_enable_message))
                        .setYesMessage(getString(R.string.ok))
                        .setYesListener {
                            // Opens this app's notification settings page, using the raw action
                            // string and the package extra key.
                            Intent().let {
                                it.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                it.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                                startActivity(it)
                            }
                        }
                        .setNoMessage(getString(R.string.cancel))
                        .show(supportFragmentManager)
                } else {
                    // Recorded before the launch, so the flag is set even if the prompt is
                    // dismissed without an answer.
                    Prefs.setNotificationPermissionShown()
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else {
                notificationPermissionListener?.invoke(true)
            }
        } else {
            notificationPermissionListener?.invoke(true)
        }
    }
}
