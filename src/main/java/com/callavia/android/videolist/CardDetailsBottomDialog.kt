package com.callavia.android.videolist

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.callavia.android.R
import com.callavia.android.databinding.DialogCardDetailsBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.share
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Bottom sheet with the whole description of the video now playing, its flags, source and date,
 * and share and bookmark buttons; a bookmark toggle is reported through onBookMarked.
 */
class CardDetailsBottomDialog : BottomSheetDialogFragment(R.layout.dialog_card_details) {
    /**
     * Set only by create, before show.
     */
    private lateinit var card: Card
    /**
     * A no-op by default, so the toggle still works when nobody listens.
     */
    private var onBookMarked: () -> Unit = {}

    /**
     * The sheet's look comes from this style, not from the dialog default.
     */
    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The card lives only in this instance: a sheet recreated by the system has none and closes.
        if (!::card.isInitialized) {
            // Dismissed before any binding, since every field below reads the card.
            dismiss()
            return
        }
        val binding = DialogCardDetailsBinding.bind(view)
        binding.tvTitle.text = card.title
        binding.tvSource.text = card.source
        // The month name is abbreviated in the device's language.
        binding.tvDate.text = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(card.date)
        binding.tvDescription.text = card.summary
        // An empty flags line takes no space.
        binding.tvFlags.visibility = if (card.flags.isEmpty()) View.GONE else View.VISIBLE
        binding.tvFlags.text = card.flags
        binding.ivShare.setOnClickListener { share(card, requireContext()) }
        updateBookmark(binding)
        binding.ivBookmark.setOnClickListener {
            // The stored bookmark changes first. The icon is then redrawn from the store and the
            // caller told, so both show the new state.
            DbUtil.toggleBookmark(card)
            updateBookmark(binding)
            onBookMarked()
        }
        binding.ivClose.setOnClickListener { dismiss() }
    }

    /**
     * The icon follows the stored state, not a flag kept in this sheet.
     */
    private fun updateBookmark(binding: DialogCardDetailsBinding) =
        binding.ivBookmark.setImageResource(if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)

    companion object {
        fun create(card: Card, manager: FragmentManager, onBookMarked: () -> Unit) {
            val fragment = CardDetailsBottomDialog()
            fragment.card = card
            fragment.onBookMarked = onBookMarked
            // The tag names this sheet in the fragment manager.
            fragment.show(manager, "card_details")
        }
    }
}
