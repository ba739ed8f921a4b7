/*
 * Binds one feed block into the shared elections layout. It sets the background, shows or hides
 * the title with its accent bar, and always hides the subtitle. It fills a vertical card list from
 * the block through ElectionCandidatesAdapter. A horizontal related-content strip appears only
 * when the block asks for it and has items.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockElectionsBinding
import com.callavia.android.feed.adapter.ElectionCandidatesAdapter
import com.callavia.android.feed.adapter.ElectionsRelatedAdapter
import com.callavia.android.feed.model.Block

/**
 * Holds no state beyond the binding, so everything on screen comes from the most recent
 * bindViewHolder call.
 */
class ElectionCandidatesViewHolder(val binding: BlockElectionsBinding) : RecyclerView.ViewHolder(binding.root),
    MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        binding.root.setBackgroundColor(block.backgroundColorNoCustomization)

        // A reused holder may still show a previous block's title, so the empty case hides it
        // explicitly, with its accent bar; the bar is only restyled when a title exists.
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(block.textColorNoCustomization)
            binding.tvTitle.text = block.title
            // CustomizationConfig decides from the block whether the bar shows, so a titled block
            // can still hide it.
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(block.accentColorNoCustomization)
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }

        // The subtitle is hidden on every bind, even if the block carries one, so a reused holder
        // never shows stale text.
        binding.tvSubTitle.visibility = View.GONE

        // A new layout manager and adapter are built on each bind, so the card list reflects only
        // the current block.
        binding.rvCards.layoutManager = LinearLayoutManager(binding.root.context)
        binding.rvCards.adapter = ElectionCandidatesAdapter(block)

        // Both checks are needed: with showRelated true but zero related items, the strip is
        // hidden.
        if (block.showRelated && block.relatedContent.isNotEmpty()) {
            binding.tvRelatedContent.setTextColor(block.textColorNoCustomization)
            binding.clRelatedContent.visibility = View.VISIBLE
            binding.rvRelatedContent.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            binding.rvRelatedContent.adapter = ElectionsRelatedAdapter(block, block.relatedContent)
        } else {
            // Hiding the strip here keeps a recycled holder from showing the previous block's
            // related items.
            binding.clRelatedContent.visibility = View.GONE
        }
    }
}
