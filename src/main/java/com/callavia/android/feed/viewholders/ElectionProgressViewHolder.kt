/*
 * Renders an election progress block in the shared elections layout. It applies background, title
 * and accent styling, keeps the subtitle hidden, and lists progress cards vertically via
 * ElectionProgressAdapter. A horizontal related-content row is shown only for blocks that enable
 * it and supply items.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockElectionsBinding
import com.callavia.android.feed.adapter.ElectionProgressAdapter
import com.callavia.android.feed.adapter.ElectionsRelatedAdapter
import com.callavia.android.feed.model.Block

class ElectionProgressViewHolder(val binding: BlockElectionsBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        binding.root.setBackgroundColor(block.backgroundColorNoCustomization)

        // The else branch hides a title kept from a recycled holder, and its accent bar; the bar
        // is only restyled when a title is shown.
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(block.textColorNoCustomization)
            binding.tvTitle.text = block.title
            // Whether the accent bar shows is left to CustomizationConfig, so a block with a title
            // may still have no bar.
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(block.accentColorNoCustomization)
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }

        // This layout's subtitle is never used for progress blocks; hiding it on each bind clears
        // any state left by reuse.
        binding.tvSubTitle.visibility = View.GONE

        // The manager and adapter are recreated per bind rather than updated, so the list always
        // matches the bound block.
        binding.rvCards.layoutManager = LinearLayoutManager(binding.root.context)
        binding.rvCards.adapter = ElectionProgressAdapter(block)

        // An enabled but empty related list, for example showRelated true with no items, falls
        // through to hiding the row.
        if (block.showRelated && block.relatedContent.isNotEmpty()) {
            binding.tvRelatedContent.setTextColor(block.textColorNoCustomization)
            binding.clRelatedContent.visibility = View.VISIBLE
            binding.rvRelatedContent.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            binding.rvRelatedContent.adapter = ElectionsRelatedAdapter(block, block.relatedContent)
        } else {
            // Hidden explicitly because the holder may have shown related content for an earlier
            // block.
            binding.clRelatedContent.visibility = View.GONE
        }
    }
}
