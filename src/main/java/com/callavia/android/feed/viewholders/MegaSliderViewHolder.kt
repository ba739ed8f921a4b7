/*
 * Shows a feed block's cards in a paged carousel that wraps around at both ends. The adapter
 * builds assets.size + 2 pages: page 0 repeats the last card and the final page repeats the first.
 * When either copy is selected, a page callback jumps without animation to the matching real card.
 * Arrow buttons step one page, and a coroutine moves forward every 15 seconds. Each bind swaps out
 * the previous callback and timer job, and the adapter reads the holder's block field, so block
 * must be set before the adapter is attached.
 */
package com.callavia.android.feed.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockMegaSliderBinding
import com.callavia.android.databinding.CardMegaSliderBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MegaSliderViewHolder(val binding: BlockMegaSliderBinding) : RecyclerView.ViewHolder(binding.root),
    MainFeedViewHolder {

    private lateinit var block: Block
    /**
     * Milliseconds to wait before the first automatic advance and between each later one.
     */
    private val timer = 15000L
    // The page callback and auto-advance of the last bind, replaced on the next one.
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    private var autoSlide: Job? = null

    override fun bindViewHolder(block: Block) {
        this.block = block
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.text = block.title
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
        } else binding.tvTitle.visibility = View.GONE
        binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
        binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))
        if (block.assets.isNotEmpty()) {
            binding.vpCards.adapter = MegaSliderAdapter()
            // The old callback captured the previous block's asset count, so it is removed before
            // the new one is registered; otherwise both would fire on each page change.
            pageCallback?.let { binding.vpCards.unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // if user swiped right on first article, move to last
                    if (position == 0) {
                        // The jump uses no animation and waits 500 ms so the swipe onto the copy
                        // can settle first; with 3 assets, selecting page 0 lands on page 3, the
                        // same last card.
                        binding.vpCards.postDelayed({
                            binding.vpCards.setCurrentItem(block.assets.size, false)
                        }, 500)
                    }
                    // if user swiped left on last article, move to first
                    else if (position == block.assets.size + 1) {
                        binding.vpCards.postDelayed({
                            binding.vpCards.setCurrentItem(1, false)
                        }, 500)
                    }
                }
            }
            binding.vpCards.registerOnPageChangeCallback(pageCallback!!)
            // Starts on page 1, the first real card, so swiping back can reach the copy on page 0.
            binding.vpCards.setCurrentItem(1)
            // The arrows stop at page assets.size + 1 and page 0, the copy pages, and reaching a
            // copy triggers the jump in the callback.
            binding.ivRight.setOnClickListener { if (binding.vpCards.currentItem < block.assets.size + 1) binding.vpCards.setCurrentItem(binding.vpCards.currentItem + 1) }
            binding.ivLeft.setOnClickListener { if (binding.vpCards.currentItem > 0) binding.vpCards.setCurrentItem(binding.vpCards.currentItem - 1) }

            // start the auto slider
            autoSlide?.cancel()
            // Runs on the main dispatcher because it changes the ViewPager's current page.
            autoSlide = binding.root.activity().lifecycleScope.launch(Dispatchers.Main) {
                // The loop runs until the next bind or the end of the activity's lifecycle scope.
                delay(timer)
                while (true) {
                    val position: Int = binding.vpCards.currentItem
                    // On the last real card it goes back to page 1 instead of moving onto the
                    // copy, and below that it steps forward by one; on the copy page assets.size +
                    // 1 nothing happens during that tick.
                    if (position == block.assets.size) binding.vpCards.currentItem = 1
                    else if (position < block.assets.size) binding.vpCards.currentItem++
                    delay(timer)
                }
            }
        } else {
            // With no assets the timer stops and the adapter is removed, so cards from an earlier
            // block that used this holder are not shown.
            autoSlide?.cancel()
            binding.vpCards.adapter = null
        }
    }

    /**
     * Declared inner so it can read the outer holder's block and itemView.
     */
    private inner class MegaSliderAdapter : RecyclerView.Adapter<MegaSliderCardHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MegaSliderCardHolder {
            return MegaSliderCardHolder(
                CardMegaSliderBinding.inflate(
                    LayoutInflater.from(
                        itemView.context
                    ), parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: MegaSliderCardHolder, position: Int) {
            // Maps a page to an asset. With 3 assets, page 0 gives asset 2, pages 1 to 3 give
            // assets 0 to 2, and page 4 gives asset 0.
            val card = when (position) {
                // in front of first so display very last
                0 -> block.assets.get(block.assets.size - 1)

                // at end of list, display first
                block.assets.size + 1 -> block.assets.get(0)

                // everything in between
                else -> block.assets.get(position - 1)
            }

            holder.binding.ivThumb.loadImageFromUrl(card.imageUrl)
            holder.binding.tvTitle.text = card.title
            if (card.source.isEmpty()) holder.binding.tvSource.visibility = View.GONE
            else {
                holder.binding.tvSource.visibility =
                    CustomizationConfig.blockSourceVisibility
                holder.binding.tvSource.text = card.source
            }
            holder.binding.tvTimestamp.text =
                CustomizationConfig.formatBlockDate(holder.itemView.context, card.date)
            if (card.flags.isEmpty()) holder.binding.tvFlag.visibility = View.GONE
            else {
                holder.binding.tvFlag.visibility = View.VISIBLE
                holder.binding.tvFlag.setBackgroundColor(card.flagColor)
                holder.binding.tvFlag.text = card.flags.uppercase(Locale.getDefault())
            }
            CustomizationConfig.setBadgeIfNeeded(holder.binding.ivBadge, card)
            holder.binding.ivShare.setOnClickListener { share(card, itemView.context) }
            // The icon follows the stored bookmark state, and the click toggles that state and
            // then reads it again to redraw the icon.
            holder.binding.ivSave.setImageResource(if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
            holder.binding.ivSave.setOnClickListener {
                DbUtil.toggleBookmark(card)
                holder.binding.ivSave.setImageResource(if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
            }
            holder.itemView.setOnClickListener {
                openAsset(
                    itemView.context,
                    card,
                    block.style
                )
            }
        }

        override fun getItemCount(): Int {
            // Two pages more than the asset count, for the copies at each end.
            return block.assets.size + 2
        }
    }

    private class MegaSliderCardHolder(val binding: CardMegaSliderBinding) :
        RecyclerView.ViewHolder(binding.root)

}
