/*
 * Shows a full-height bottom sheet that plays audio cards from the activity's MainViewModel, with
 * a header for the current card, playback controls and a drag-to-reorder queue. Each emission of
 * viewModel.audioCardPlaying fills the header, rebinds share and bookmark to that card, refreshes
 * the queue rows and starts an IO load of the article summary. AudioPlayer reports ready,
 * progress, pause, resume and completion through a listener that posts UI updates to the main
 * thread. That listener is added on every emission and removed in onDismiss. The queue rows read
 * and change the list taken from viewModel.audioCards.
 */
package com.callavia.android.mainactivity.fragment

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.DialogAudioPlayerBinding
import com.callavia.android.databinding.ItemAudioDialogBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.di.AppModule
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mediaplayer.AudioPlayer
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.getWindowHeight
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.setProgressAnimation
import com.callavia.android.utilities.share
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DialogAudioPlayer : BottomSheetDialogFragment() {

    private lateinit var binding: DialogAudioPlayerBinding
    private lateinit var viewModel: MainViewModel
    /**
     * Set by the audioCardPlaying observer and null until its first emission. It picks the
     * highlighted row and the bookmark key.
     */
    private var currentCard: Card? = null
    /**
     * Assigned in onCreateView before the adapter or drag helper can read it. Drag and remove
     * change it in place.
     */
    private lateinit var cards: MutableList<Card>

    /**
     * Each callback runs through activity?.runOnUiThread, so updates are skipped when the fragment
     * has no activity.
     */
    private val listener = object : AudioPlayer.PlayerListener {
        override fun onReady() {
            activity?.runOnUiThread {
                // Undoes the loading state set on completion or row tap: after 100 ms the progress
                // animation stops and the icon shows play or pause. The click handler removed
                // during loading is attached again.
                binding.ivPlay.postDelayed({
                    binding.ivPlay.clearAnimation()
                    updatePlayButton()
                }, 100)
                binding.ivPlay.setOnClickListener {
                    AudioPlayer.togglePlayer()
                }
                // The Long duration is cut to Int. The seek bar shares the millisecond units of
                // onProgress, so max and progress stay comparable.
                binding.seekBar.max = AudioPlayer.duration.toInt()
                binding.tvLength.text = formatMillis(AudioPlayer.duration.toInt())
            }
        }

        override fun onCompleted() {
            activity?.runOnUiThread {
                // Between tracks the play button is disabled and animated. The sheet closes only
                // when hasMoreAudioCards() is exactly false.
                binding.ivPlay.setOnClickListener(null)
                binding.ivPlay.setProgressAnimation()
                if (viewModel.hasMoreAudioCards() == false) {
                    dismiss()
                }

            }
        }

        override fun onProgress(progress: Int) {
            activity?.runOnUiThread {
                binding.seekBar.progress = progress
                binding.tvPosition.text = formatMillis(progress)
            }
        }

        override fun onResumed() {
            activity?.runOnUiThread {
                updatePlayButton()
            }
        }

        override fun onPaused() {
            activity?.runOnUiThread {
                updatePlayButton()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogAudioPlayerBinding.inflate(inflater, container, false)
        binding.root.setBackgroundColor(CustomizationConfig.blockBackgroundColor)

        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        cards = viewModel.audioCards

        // Shows the player's state before the listener is registered, so an already playing track
        // opens with a pause icon.
        updatePlayButton()

        binding.tvTitle.setTextColor(AppConfig.defaultTextColor)
        binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
        binding.tvSource.setTextColor(AppConfig.defaultTextColor)
        binding.tvDescription.setTextColor(AppConfig.defaultTextColor)
        binding.tvPosition.setTextColor(AppConfig.defaultTextColor)
        binding.tvLength.setTextColor(AppConfig.defaultTextColor)
        binding.seekBar.progressTintList = ColorStateList.valueOf(CustomizationConfig.blockAccentColor)
        binding.ivPlay.setOnClickListener {
            AudioPlayer.togglePlayer()
        }
        // This may still be the previous track's duration; onReady sets it again once the new
        // track is loaded.
        binding.seekBar.max = AudioPlayer.duration.toInt()
        binding.tvLength.text = formatMillis(AudioPlayer.duration.toInt())

        binding.clMain.setOnClickListener {
            dismiss()
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Setting progress in onProgress also fires this callback. Without the fromUser
                // check, every progress tick would seek the player back to where it already is.
                if (fromUser) {
                    AudioPlayer.seekTo(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        binding.tvForward.setOnClickListener {
            AudioPlayer.seekForward()
        }
        binding.tvBack.setOnClickListener {
            AudioPlayer.seekBack()
        }

        binding.rvCards.layoutManager = LinearLayoutManager(requireContext())
        binding.rvCards.adapter = CardAdapter()

        // Drag to reorder the queue; swiping is disabled
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {

            // Removes the dragged card by equality, then inserts it at the target index. For
            // example, dragging index 0 onto index 2 in [A, B, C] gives [B, C] and then [B, C, A].
            // Returning true tells ItemTouchHelper the move was applied.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromCard = cards[viewHolder.absoluteAdapterPosition]
                cards.remove(fromCard)
                cards.add(target.absoluteAdapterPosition, fromCard)

                binding.rvCards.adapter?.notifyItemMoved(
                    viewHolder.absoluteAdapterPosition,
                    target.absoluteAdapterPosition
                )

                return true
            }

            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
            }
        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.rvCards)

        setObservers()

        AnalyticsCollector.sendScreenEvent("Player (Audio)")

        return binding.root
    }

    private fun setObservers() {
        // The full adapter refresh moves the highlight and remove-button visibility to the new
        // current card. The share and bookmark handlers capture this emission's card.
        viewModel.audioCardPlaying.observe(viewLifecycleOwner) { card ->
            currentCard = card
            AudioPlayer.addListener(listener)
            binding.tvTitle.text = card.title
            binding.tvSource.text = card.source
            binding.ivThumb.loadImageFromUrl(card.thumbnail, R.drawable.audio_bg)
            binding.rvCards.adapter?.notifyDataSetChanged()
            binding.ivShare.setOnClickListener {
                share(card, requireContext())
            }
            updateBookmark()
            binding.ivBookmark.setOnClickListener {
                DbUtil.toggleBookmark(card)
                updateBookmark()
            }
            loadDescription(card.uuid)
        }

    }

    /**
     * Reads the bookmark state of currentCard again, so the icon follows each toggle.
     */
    private fun updateBookmark() {
        binding.ivBookmark.setImageResource(
            if (DbUtil.isBookmarked(currentCard?.uuid ?: "")) R.drawable.bookmark_fill else R.drawable.bookmark
        )
    }

    private fun updatePlayButton() {
        binding.ivPlay.setImageResource(if (AudioPlayer.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /**
     * Shows the spinner on Main and fetches the summary on IO. Any exception is logged and
     * recorded to Crashlytics, leaving the description empty. The spinner is then hidden, and an
     * empty summary falls back to the no_description string.
     */
    private fun loadDescription(articleId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            var description = ""

            withContext(Dispatchers.Main) {
                binding.progressBar.visibility = View.VISIBLE
            }
            try {

                // requireContext() runs inside the coroutine, so it needs the fragment to still be
                // attached when this line runs.
                val articleDetailRepository = AppModule.getArticleDetailRepository(requireContext())
                val article = articleDetailRepository.getArticle(articleId)
                description = article.summary
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            withContext(Dispatchers.Main) {
                binding.progressBar.visibility = View.GONE
                binding.tvDescription.text = description.ifEmpty {
                    getString(R.string.no_description)
                }
            }
        }
    }

    private class CardHolder(var binding: ItemAudioDialogBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * An inner class, so rows read the fragment's cards, currentCard, binding and viewModel
     * directly.
     */
    private inner class CardAdapter : RecyclerView.Adapter<CardHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
            return CardHolder(
                ItemAudioDialogBinding.inflate(
                    layoutInflater, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val card = cards[position]
            holder.binding.ivThumb.loadImageFromUrl(card.thumbnail, R.drawable.audio_bg)
            holder.binding.tvTitle.text = card.title

            // The playing card's row is marked and hides the remove button, so only other cards can
            // be removed from the queue.
            holder.binding.vSelected.visibility =
                if (card == currentCard) View.VISIBLE else View.GONE
            holder.binding.ivRemove.visibility =
                if (card != currentCard) View.VISIBLE else View.GONE

            holder.binding.ivRemove.setOnClickListener {
                // Removes the card by equality and rebinds every row, because later positions
                // shift.
                cards.remove(card)
                notifyDataSetChanged()
            }
            // Puts the play button into the same loading state as on completion until onReady
            // restores it, then asks the view model to play this card.
            holder.itemView.setOnClickListener {
                binding.ivPlay.setOnClickListener(null)
                binding.ivPlay.setProgressAnimation()
                viewModel.playCard(card)
            }
        }

        override fun getItemCount(): Int {
            return cards.size
        }

    }

    /**
     * Converts milliseconds to zero-padded minutes and seconds without an hours field. For
     * example, 125000 gives 125 s, shown as "02:05", and 3725000 gives "62:05". Zero or negative
     * input gives "00:00".
     */
    private fun formatMillis(millis: Int): String {
        if (millis <= 0) return "00:00"
        val totalSeconds = millis / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60

        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is detached before dismissal so AudioPlayer callbacks stop touching this
        // binding.
        AudioPlayer.removeListener(listener)
        super.onDismiss(dialog)
    }

    /**
     * Stretches the sheet container to the window height and expands it, so the sheet opens full
     * height. With no activity, the height becomes 0.
     */
    override fun onStart() {
        super.onStart()

        dialog?.let {
            val parentLayout = it.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            parentLayout?.let {
                val behaviour = BottomSheetBehavior.from(it)
                val layoutParams = it.layoutParams
                layoutParams.height = activity?.getWindowHeight() ?: 0

                it.layoutParams = layoutParams
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
