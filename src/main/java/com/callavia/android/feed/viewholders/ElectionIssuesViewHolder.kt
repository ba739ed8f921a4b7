/*
 * Binds an elections issues block into the shared elections layout. It styles the background,
 * title and accent bar, and shows the block's subtitle only when it is non-empty. Issue cards go
 * into a vertical list through ElectionIssueAdapter, and a horizontal related strip appears only
 * when the block enables it and has items.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockElectionsBinding
import com.callavia.android.feed.adapter.ElectionIssueAdapter
import com.callavia.android.feed.adapter.ElectionsRelatedAdapter
import com.callavia.android.feed.model.Block

class ElectionIssuesViewHolder(val binding: BlockElectionsBinding) : RecyclerView.ViewHolder(binding.root),
    MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        binding.root.setBackgroundColor(block.backgroundColorNoCustomization)

        // The empty-title branch hides a title left over from a recycled holder, and its accent
        // bar; the bar is only styled when a title exists.
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(block.textColorNoCustomization)
            binding.tvTitle.text = block.title
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(block.accentColorNoCustomization)
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }

        // The text is set even when empty, so a reused holder never keeps an earlier block's
        // subtitle behind the GONE view.
        binding.tvSubTitle.text = block.subtitle
        binding.tvSubTitle.visibility = if (block.subtitle.isEmpty()) View.GONE else View.VISIBLE

        // The colour is applied whether or not the subtitle is visible, so it is already correct
        // if a later bind shows it.
        binding.tvSubTitle.setTextColor(block.textColorNoCustomization)

        // A fresh vertical manager and ElectionIssueAdapter replace the previous ones on each
        // bind, so no items carry over between blocks.
        binding.rvCards.layoutManager = LinearLayoutManager(binding.root.context)
        binding.rvCards.adapter = ElectionIssueAdapter(block)

        // The strip needs both the showRelated flag and at least one related item; either one
        // missing takes the else branch.
        if (block.showRelated && block.relatedContent.isNotEmpty()) {
            binding.tvRelatedContent.setTextColor(block.textColorNoCustomization)
            binding.clRelatedContent.visibility = View.VISIBLE
            binding.rvRelatedContent.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            binding.rvRelatedContent.adapter = ElectionsRelatedAdapter(block, block.relatedContent)
        } else {
            // Without this, a holder reused from a block with related content would keep showing
            // that strip.
            binding.clRelatedContent.visibility = View.GONE
        }
    }
}
