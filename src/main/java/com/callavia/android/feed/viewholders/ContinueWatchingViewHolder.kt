/*
 * Fills a cards block with a horizontal list built from the continue-watching markers in the app
 * configuration, reusing the parent's title and accent bar binding. The given block supplies only
 * that heading, while the cards come from the markers. The block's content is hidden whenever
 * there are no markers.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.databinding.BlockCardsBinding
import com.callavia.android.feed.adapter.ContinueWatchingSliderCardAdapter
import com.callavia.android.feed.model.Block

class ContinueWatchingViewHolder(override val binding: BlockCardsBinding) : CardsViewHolder(binding) {

    override fun bindViewHolder(block: Block) {
        // With no markers, the title, accent bar and cards of a previous bind are taken away.
        if (AppConfig.continueWatchingMarkers.isNotEmpty()) {
            super.bindViewHolder(block)
            // Each bind sets a new horizontal layout manager before attaching the adapter for the
            // current markers.
            binding.rvCards.layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            binding.rvCards.adapter = ContinueWatchingSliderCardAdapter(AppConfig.continueWatchingMarkers)
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
            binding.rvCards.adapter = null
        }
    }
}
