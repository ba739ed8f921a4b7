package com.callavia.android.base

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.DialogSimpleMessageBinding

/**
 * Basic dialog box with up to three buttons and some theme setup
 *
 * Kotlin Usage - use Builder:
 *
 * DialogSimpleMessage.Builder()
 *      .setMessage("Hi. This is a message!")
 *      .setYesMessage("Yes")
 *      .setNoMessage("No")
 *      .setDismissListener { }
 *      .setYesListener { }
 *      .setNoListener { }
 *      .show(supportFragmentManager)
 *
 * Java Usage:
 *
 * new DialogSimpleMessage.Builder()
 *     .setMessage("Hi. This is a message!")
 *     .setYesMessage("Yes")
 *     .setNoMessage("No")
 *     .setDismissListener(new Function0<Unit>() {
 *         @Override
 *         public Unit invoke() {
 *            return null;
 *         }
 *      })
 *     .setYesListener(new Function0<Unit>() {
 *         @Override
 *         public Unit invoke() {
 *             return null;
 *         }
 *     })
 *     .setNoListener(new Function0<Unit>() {
 *         @Override
 *         public Unit invoke() {
 *             return null;
 *         }
 *      })
 *     .show(getSupportFragmentManager())
 *
 * The NO and neutral buttons are hidden when their text is empty; the YES button is always shown.
 */
class DialogSimpleMessage : DialogFragment(R.layout.dialog_simple_message) {

    private var title: String? = null
    private var message: String? = null

    private var yesMessage: String? = null
    private var noMessage: String? = null
    private var neutralMessage: String? = null

    private var yesListener: (() -> Unit)? = null
    private var noListener: (() -> Unit)? = null
    private var neutralListener: (() -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null

    private var cancellable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The message, texts and listeners live in fields only, so a dialog the system recreates
        // (rotation, process restore) would show empty with dead buttons: it closes instead.
        if (savedInstanceState != null) dismiss()

        // No title bar (the dialog is made after onCreate, so this goes through the style) and
        // a transparent background, set in onViewCreated once the dialog exists
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = cancellable
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val binding = DialogSimpleMessageBinding.bind(view)

        CustomizationConfig.setSelectedColors(binding.bYes)
        CustomizationConfig.setUnselectedColors(binding.bNo)
        CustomizationConfig.setUnselectedColors(binding.bNeutral)

        // Null and empty titles both hide the header.
        binding.tvHeader.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.tvHeader.text = title ?: ""
        // The message is parsed as HTML, so markup and entities are rendered rather than shown
        // literally. Null becomes an empty message.
        binding.tvMessage.text = Html.fromHtml(message ?: "", Html.FROM_HTML_MODE_COMPACT)

        // With a null or empty yesMessage, the button keeps its layout text. It is never hidden.
        if (!yesMessage.isNullOrEmpty()) {
            binding.bYes.text = yesMessage
        }

        // The yes listener runs before dismiss(), so onDismiss and the dismiss listener always
        // fire after it. If dismiss() throws, the error is printed and the dialog stays open. The
        // same order applies to the other two buttons.
        binding.bYes.setOnClickListener {
            yesListener?.invoke()
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!noMessage.isNullOrEmpty()) {
            binding.bNo.text = noMessage
        }
        // The button is hidden for null or empty text, so its listener can then never fire.
        binding.bNo.visibility = if (noMessage.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.bNo.setOnClickListener {
            noListener?.invoke()
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!neutralMessage.isNullOrEmpty()) {
            binding.bNeutral.text = neutralMessage
        }
        binding.bNeutral.visibility = if (neutralMessage.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.bNeutral.setOnClickListener {
            neutralListener?.invoke()
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This fires on every dismissal: after any button tap, and on back press or outside tap when
     * cancellable. It runs before the framework's own dismiss handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }

    /**
     * Builder for configuring and showing the dialog
     */
    class Builder {
        /**
         * Each Builder wraps exactly one dialog instance, and every setter writes straight into
         * it.
         */
        private val dialog = DialogSimpleMessage()

        fun setTitle(title: String?): Builder {
            dialog.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            dialog.message = message
            return this
        }

        fun setYesMessage(yesMessage: String?): Builder {
            dialog.yesMessage = yesMessage
            return this
        }

        fun setNoMessage(noMessage: String?): Builder {
            dialog.noMessage = noMessage
            return this
        }

        fun setNeutralMessage(neutralMessage: String?): Builder {
            dialog.neutralMessage = neutralMessage
            return this
        }

        fun setYesListener(listener: (() -> Unit)?): Builder {
            dialog.yesListener = listener
            return this
        }

        fun setNoListener(listener: (() -> Unit)?): Builder {
            dialog.noListener = listener
            return this
        }

        fun setNeutralListener(listener: (() -> Unit)?): Builder {
            dialog.neutralListener = listener
            return this
        }

        fun setDismissListener(listener: (() -> Unit)?): Builder {
            dialog.dismissListener = listener
            return this
        }

        fun setCancellable(cancellable: Boolean): Builder {
            dialog.cancellable = cancellable
            return this
        }

        /**
         * Show the dialog unless [manager] is already destroyed.
         *
         * @param manager Fragment manager (usually supportFragmentManager).
         */
        fun show(manager: FragmentManager) {
            // Nothing is shown on a destroyed manager. Any exception from show() is printed and
            // swallowed, so the dialog simply does not appear and the caller gets no signal.
            if (!manager.isDestroyed) {
                try {
                    dialog.show(manager, "dialog")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * Shows a dialog with only the given message.
         */
        fun create(message: String?, manager: FragmentManager) {
            // Only the message is set: the yes button keeps its layout text, there are no
            // listeners, and the dialog stays cancellable.
            Builder()
                .setMessage(message)
                .show(manager)
        }
    }
}
