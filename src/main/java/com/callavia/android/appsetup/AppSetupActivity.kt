/*
 * Shows the splash screen while AppSetupViewModel loads the app's setup, then leaves for the next
 * screen. onCreate inflates the layout, subscribes to four LiveData flags of the view model and
 * then calls loadData, and from there the flags drive everything. configLoaded puts the splash ad
 * image on screen. showUpdateDialog blocks the user with a store prompt. showErrorDialog offers a
 * retry that calls loadData again. dataLoaded routes to onboarding or the main screen and finishes
 * this activity.
 */
package com.callavia.android.appsetup

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.ASSET_ID
import com.callavia.android.base.ASSET_TITLE
import com.callavia.android.base.ASSET_TYPE
import com.callavia.android.base.ASSET_URL
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.LINK_DATA
import com.callavia.android.databinding.ActivitySplashBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingActivity
import com.squareup.picasso.Picasso
import dagger.hilt.android.AndroidEntryPoint

/**
 * The launcher: loads the app profile and the main config, shows the splash ad while they load,
 * and blocks on a required update or a failed load.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class AppSetupActivity : Hilt_AppSetupActivity() {

    /**
     * viewModels() scopes the view model to this activity, so a rotation keeps the same instance
     * and its loading state instead of starting a new load.
     */
    private val viewModel: AppSetupViewModel by viewModels()
    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A false value or an empty splashAd url leaves the ad image view as inflated.
        viewModel.configLoaded.observe(this) { loaded ->
            if (loaded && AppConfig.splashAd.isNotEmpty()) {
                Picasso.get().load(AppConfig.splashAd).into(binding.ivSplashAd)
            }
        }
        viewModel.showUpdateDialog.observe(this) { show ->
            if (show) {
                showUpdateDialog()
                // LiveData hands its current value to every new observer, for example after the
                // activity is recreated, so a flag still true would show the dialog again; this
                // call reports to the view model that it was shown.
                viewModel.updateDialogShown()
            }
        }
        // The dialog's retry button calls loadData, so a failed load can be repeated as often as
        // the user wants without leaving the screen.
        viewModel.showErrorDialog.observe(this) { show ->
            if (show) showErrorDialog()
        }
        viewModel.dataLoaded.observe(this) { loaded ->
            if (loaded) openNextScreen()
        }

        viewModel.loadData()
    }

    /**
     * Onboarding on a first run when the navigation config asks for it, else the main screen, which
     * gets the deep link (the intent's data or link_data) and a tapped push's asset extras.
     */
    private fun openNextScreen() {
        // All three conditions must hold for onboarding. For example, showOnBoarding() true but an
        // empty onboardingFragments list goes straight to MainActivity, as does a run where Prefs
        // already records onboarding as shown.
        if (NavigationConfig.showOnBoarding() && !Prefs.isOnboardingShown() && NavigationConfig.onboardingFragments.isNotEmpty()) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        } else {
            // For the deep link, the launching intent's data uri wins over a LINK_DATA extra. Of
            // the push extras, only the four asset keys are copied, and only those present as
            // strings.
            val main = Intent(this, MainActivity::class.java)
            (intent.dataString ?: intent.getStringExtra(LINK_DATA))?.let { main.putExtra(LINK_DATA, it) }
            for (key in listOf(ASSET_ID, ASSET_TYPE, ASSET_URL, ASSET_TITLE)) {
                intent.getStringExtra(key)?.let { main.putExtra(key, it) }
            }
            startActivity(main)
        }
        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return here and reload.
        finish()
    }

    /**
     * Each field falls back to its string resource separately, so a prompt with a title but a null
     * description still shows the default message. The dialog can't be cancelled, and dismissing
     * it finishes the activity.
     */
    private fun showUpdateDialog() {
        val prompt = ProfileConfig.getUpgradeRequiredPrompt()
        DialogSimpleMessage.Builder()
            .setTitle(prompt?.title ?: getString(R.string.app_update_dialog_title))
            .setMessage(prompt?.description ?: getString(R.string.app_update_dialog_message))
            .setYesMessage(getString(R.string.update))
            .setYesListener { openStore() }
            .setDismissListener { finish() }
            .setCancellable(false)
            .show(supportFragmentManager)
    }

    /**
     * The market: uri is tried first. If no app handles it, the web store page is tried, and if
     * nothing handles either, a toast is shown instead of crashing.
     */
    private fun openStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.cant_open_playstore, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Not cancellable, so the only way forward from a failed load is the retry button.
     */
    private fun showErrorDialog() {
        DialogSimpleMessage.Builder()
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.network_error))
            .setYesMessage(getString(R.string.retry))
            .setYesListener { viewModel.loadData() }
            .setCancellable(false)
            .show(supportFragmentManager)
    }
}
