/*
 * Shows each asset of a Block as an issue card with its title and summary, tinted with
 * block.getElectionCardColor() and drawn in the block's text color. The view-more control opens
 * ElectionDetailActivity for that asset's uuid.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.CardElectionIssueBinding
import com.callavia.android.electiondetail.ElectionDetailActivity
import com.callavia.android.feed.model.Block

class ElectionIssueAdapter(val block: Block) :
    RecyclerView.Adapter<ElectionIssueAdapter.IssueViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        val binding =
            CardElectionIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return IssueViewHolder(binding)
    }

    override fun getItemCount() = block.assets.size

    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
        val issue = block.assets[position]
        holder.binding.run {
            // The tint is applied again on every bind, so each card takes the color the Block
            // reports at bind time.
            root.backgroundTintList = ColorStateList.valueOf(block.getElectionCardColor())
            tvTitle.setTextColor(block.textColorNoCustomization)
            tvSummary.setTextColor(block.textColorNoCustomization)
            tvTitle.text = issue.title
            tvSummary.text = issue.summary
            // The listener captures this bind's issue, so a recycled card opens the asset it
            // currently shows.
            tvViewMore.setOnClickListener {
                ElectionDetailActivity.openElectionDetails(
                    root.context,
                    issue.uuid
                )
            }
        }
    }

    class IssueViewHolder(val binding: CardElectionIssueBinding) :
        RecyclerView.ViewHolder(binding.root)
}
