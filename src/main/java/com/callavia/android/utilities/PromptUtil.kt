package com.callavia.android.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.db.Prefs
import java.util.concurrent.TimeUnit

/**
 * The review and upgrade prompts of the profile config. Each prompt names the action that
 * triggers it (0 main screen, 1 article read, 3 e-edition read, 5 login, 6 subscribe, 7 share) and
 * the days after install before it may show; once shown it comes back only if it was dismissed,
 * after its days-after-dismiss.
 */
object PromptUtil {
    var articleRead = false
    var eEditionRead = false

    fun actionTriggered(action: Int, context: Context) {
        val activity = context as? FragmentActivity ?: return
        val prompt = ProfileConfig.getPrompts().firstOrNull { it.actions == action && isDue(it) } ?: return
        Prefs.setPromptShown(prompt.id)
        val dismiss = { Prefs.setPromptDismissDate(prompt.id) }
        val builder = DialogSimpleMessage.Builder().setTitle(prompt.title).setMessage(prompt.description)
        if (prompt.type == Prompt.Type.UPGRADE || prompt.simpleMode) {
            builder.setYesMessage(activity.getString(if (prompt.type == Prompt.Type.UPGRADE) R.string.update else R.string.ok))
                .setYesListener { openStore(activity) }
        } else {
            // Asks first whether the reader likes the app: yes leads to the store review, no to
            // the feedback page.
            builder.setYesMessage(activity.getString(R.string.yes)).setYesListener {
                DialogSimpleMessage.Builder().setTitle(prompt.positiveTitle).setMessage(prompt.positiveDescription)
                    .setYesMessage(activity.getString(R.string.ok)).setYesListener { openStore(activity) }
                    .setNoMessage(activity.getString(R.string.cancel)).setNoListener(dismiss)
                    .show(activity.supportFragmentManager)
            }.setNoMessage(activity.getString(R.string.no)).setNoListener {
                DialogSimpleMessage.Builder().setTitle(prompt.negativeTitle).setMessage(prompt.negativeDescription)
                    .setYesMessage(activity.getString(R.string.ok))
                    .setYesListener { if (prompt.feedbackLink.isNotEmpty()) ExternalWebViewActivity.create(activity, prompt.feedbackLink) }
                    .setNoMessage(activity.getString(R.string.cancel)).setNoListener(dismiss)
                    .show(activity.supportFragmentManager)
            }
            builder.show(activity.supportFragmentManager)
            return
        }
        builder.setNoMessage(activity.getString(R.string.cancel)).setNoListener(dismiss).show(activity.supportFragmentManager)
    }

    private fun isDue(prompt: Prompt): Boolean {
        val now = System.currentTimeMillis()
        if (now - Prefs.getPromptInstallDate(prompt.id) < TimeUnit.DAYS.toMillis(prompt.days.toLong())) return false
        if (!Prefs.isPromptShown(prompt.id)) return true
        val dismissed = Prefs.getPromptDismissDate(prompt.id)
        return dismissed > 0 && now - dismissed >= TimeUnit.DAYS.toMillis(prompt.daysAfterDismiss.toLong())
    }

    private fun openStore(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
        } catch (e: ActivityNotFoundException) {
            ExternalWebViewActivity.create(context, "https://play.google.com/store/apps/details?id=${context.packageName}")
        }
    }
}
