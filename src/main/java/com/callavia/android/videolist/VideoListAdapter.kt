/*
 * Shows a list of cards as rows. Each bind reads the bookmark state from DbUtil and sends row and
 * bookmark taps to the listener, so the screen that owns the list decides what a tap does.
 * setSelectedCard rebinds the old row and the new row, so the selection marker is only on the
 * latest card.
 */
package com.callavia.android.videolist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.databinding.ItemVideoBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.loadImageFromUrl

/**
 * The video list's rows: thumbnail, title, source and a bookmark button; the card now playing is
 * marked. The list is the activity's own, so its reorderings show after a notify.
 */
class VideoListAdapter(private val cards: MutableList<Card>, private val listener: VideoListListener) :
    RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>() {

    /**
     * Callbacks for taps on a row. The adapter only passes on the tapped card and changes nothing
     * itself.
     */
    interface VideoListListener {
        fun onBookmark(card: Card)
        fun onSelected(card: Card)
    }

    private var selectedCard: Card? = null

    /**
     * Looks up the old position before setSelectedCard changes it. With no earlier selection,
     * indexOf gives -1, so only the new row is notified.
     */
    fun setSelectedCard(card: Card) {
        val previous = cards.indexOf(selectedCard)
        selectedCard = card
        if (previous >= 0) notifyItemChanged(previous)
        notifyItemChanged(cards.indexOf(card))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VideoViewHolder(ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val card = cards[position]
        with(holder.binding) {
            tvTitle.text = card.title
            tvSource.text = card.source
            tvSource.visibility = if (card.source.isEmpty()) View.GONE else View.VISIBLE
            ivThumbnail.loadImageFromUrl(card.imageUrl)
            // The marker uses Card equality, so a card that equals the selected one is also
            // marked.
            vSelected.visibility = if (card == selectedCard) View.VISIBLE else View.INVISIBLE
            // Read from the database at bind time, so a bookmark toggled elsewhere only shows here
            // after this row is notified.
            ivBookmark.setImageResource(if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
            // These click handlers hold the card from this bind, and a rebind of a recycled holder
            // replaces them.
            ivBookmark.setOnClickListener { listener.onBookmark(card) }
            root.setOnClickListener { listener.onSelected(card) }
        }
    }

    override fun getItemCount() = cards.size

    class VideoViewHolder(val binding: ItemVideoBinding) : RecyclerView.ViewHolder(binding.root)
}
