/*
 * Shows a breaking-news block as a looping pager of headlines, with an optional title and accent
 * bar, that moves forward on its own. The adapter pads the assets with a copy of the last asset in
 * front and a copy of the first at the end. The page callback jumps from those copies to the
 * matching real page without animation, so swiping appears endless. A coroutine in the activity's
 * lifecycle scope moves one page forward every 45 seconds, and each bind replaces the callback and
 * cancels the previous coroutine. The adapter reads the holder's block field, so bind sets that
 * field before attaching the adapter.
 */
package com.callavia.android.feed.viewholders

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockBreakingNewsBinding
import com.callavia.android.databinding.RowBreakingNewsBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BreakingNewsViewHolder(val binding: BlockBreakingNewsBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    /**
     * Set at the start of each bind and read by the inner adapter for its count and rows.
     */
    private lateinit var block: Block
    // The page callback and auto-advance of the last bind, replaced on the next one.
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    private var autoSlide: Job? = null

    override fun bindViewHolder(block: Block) {

        this.block = block
        // The title appears only when the block has one and its accent bar is visible; otherwise
        // rows carry the title inline.
        if (block.title.isNotEmpty() && CustomizationConfig.getAccentBarVisibility(block) == View.VISIBLE) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.text = block.title
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
        } else {
            binding.tvTitle.visibility = View.GONE
        }
        binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
        binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))

        // With no assets, the pager has no adapter and no timer runs, so row binding never indexes
        // into an empty list.
        if (block.assets.isNotEmpty()) {
            binding.vpCards.adapter = BreakingItemAdapter()
            pageCallback?.let { binding.vpCards.unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // With 3 assets the pages are 0 to 4: landing on 0, a copy of asset 3, jumps
                    // to page 3, and landing on 4, a copy of asset 1, jumps to page 1. The
                    // half-second delay lets the swipe settle before the jump.
                    if (position == 0) {
                        binding.vpCards.postDelayed({
                            binding.vpCards.setCurrentItem(block.assets.size, false)
                        }, 500)
                    } else if (position == block.assets.size + 1) {
                        binding.vpCards.postDelayed({
                            binding.vpCards.setCurrentItem(1, false)
                        }, 500)
                    }
                }
            }
            binding.vpCards.registerOnPageChangeCallback(pageCallback!!)
            // Starts on the first real asset, so swiping backward reaches the padding copy and
            // wraps.
            binding.vpCards.currentItem = 1
            autoSlide?.cancel()
            autoSlide = binding.root.activity().lifecycleScope.launch(Dispatchers.Main) {
                // The first advance waits a full period after bind.
                delay(45_000L)
                while (true) {
                    val currentItem = binding.vpCards.currentItem
                    // From the last real page the timer goes straight to page 1 instead of the end
                    // copy; with 3 assets, page 3 goes to 1 and pages 1 or 2 step forward.
                    if (currentItem == block.assets.size) {
                        binding.vpCards.currentItem = 1
                    } else if (currentItem < block.assets.size) {
                        binding.vpCards.currentItem++
                    }
                    delay(45_000L)
                }
            }
        } else {
            autoSlide?.cancel()
            binding.vpCards.adapter = null
        }
    }

    private class BreakingItemHolder(val binding: RowBreakingNewsBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class BreakingItemAdapter : RecyclerView.Adapter<BreakingItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreakingItemHolder {
            return BreakingItemHolder(RowBreakingNewsBinding.inflate(LayoutInflater.from(itemView.context), parent, false))
        }

        /**
         * Two more pages than assets, for the copies at each end.
         */
        override fun getItemCount(): Int = block.assets.size + 2

        override fun onBindViewHolder(holder: BreakingItemHolder, position: Int) {

            // Page 0 shows the last asset, page size + 1 shows the first, and page p otherwise
            // shows asset p - 1.
            val card: Card =
                if (position == 0) {
                    block.assets[block.assets.size - 1]
                } else if (position == block.assets.size + 1) {
                    block.assets[0]
                } else {
                    block.assets[position - 1]
                }
            // With the accent bar visible the block title sits above the pager, so rows show only
            // the card title; otherwise each row starts with the block title in bold.
            if (CustomizationConfig.getAccentBarVisibility(block) == View.VISIBLE) {
                holder.binding.tvTitle.text = card.title
            } else {
                val titleHtml = "<b>" + block.title + "</b>" + "  " + card.title
                holder.binding.tvTitle.text = Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_COMPACT)
            }
            holder.binding.tvTitle.setTextColor(block.textColorNoCustomization)
            holder.itemView.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))
            holder.itemView.setOnClickListener {
                // The asset opens using the outer holder's context.
                openAsset(this@BreakingNewsViewHolder.itemView.context, card, block.style)
            }
        }
    }
}
