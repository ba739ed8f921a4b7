/*
 * Shows each Card in block.assets as an election results table: a header with column labels,
 * dividers, an estimate line and an optional incumbent note, above a nested list of candidate
 * rows. Every text and divider color comes from block.textColorNoCustomization. For each card, the
 * outer adapter attaches a new TableItemAdapter that renders one row per candidate. Each row has
 * an optional photo loaded through Picasso, the name with an asterisk for incumbents, the vote
 * count and the percentage.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.databinding.CardElectionTableBinding
import com.callavia.android.databinding.ItemElectionTableBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card

/**
 * There is one outer item per entry in block.assets, and all cards share this Block's colors and
 * image setting.
 */
class ElectionTableAdapter(val block: Block) : RecyclerView.Adapter<ElectionTableAdapter.TableViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
        val binding = CardElectionTableBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TableViewHolder(binding)
    }

    override fun getItemCount(): Int = this.block.assets.size

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        val card = this.block.assets[position]
        with(holder.binding) {
            this.root.setBackgroundColor(block.getElectionCardColor())

            // The incumbent note appears only when the card reports an incumbent candidate, which
            // matches the "*" that rows add to incumbent names.
            this.tvIncumbent.visibility = if (card.hasIncumbentCandidate()) View.VISIBLE else View.GONE
            this.tvIncumbent.setTextColor(this@ElectionTableAdapter.block.textColorNoCustomization)

            this.tvEstimated.setTextColor(this@ElectionTableAdapter.block.textColorNoCustomization)

            this.labelCandidate.setTextColor(this@ElectionTableAdapter.block.textColorNoCustomization)
            this.labelPercent.setTextColor(this@ElectionTableAdapter.block.textColorNoCustomization)
            this.labelVotes.setTextColor(this@ElectionTableAdapter.block.textColorNoCustomization)

            // The dividers use the text color as their background, so they follow the same theme
            // as the labels.
            this.dividerTop.setBackgroundColor(this@ElectionTableAdapter.block.textColorNoCustomization)
            this.dividerBottom.setBackgroundColor(this@ElectionTableAdapter.block.textColorNoCustomization)

            this.tvEstimated.text = String.format(this.root.context.getString(R.string.estimated_f_of_all_votes_are_in), 0.00)

            this.rvCandidates.layoutManager = LinearLayoutManager(this.root.context)
            // The inner adapter is rebuilt on every bind, so a recycled holder never keeps the
            // rows of the card it showed before.
            this.rvCandidates.adapter = TableItemAdapter(this@ElectionTableAdapter.block, card)
        }
    }

    class TableViewHolder(val binding: CardElectionTableBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Row adapter for one card's candidates, in the order of card.candidates.
     */
    class TableItemAdapter(val block: Block, val card: Card) : RecyclerView.Adapter<TableItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableItemViewHolder {
            val binding = ItemElectionTableBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return TableItemViewHolder(binding)
        }

        override fun getItemCount(): Int = this.card.candidates.size

        override fun onBindViewHolder(holder: TableItemViewHolder, position: Int) {
            val candidate = this.card.candidates[position]
            with(holder.binding) {
                // A photo is shown only when the block allows images and the candidate has a
                // non-empty URL. The else branch also hides the view on recycled holders that
                // showed a photo before, so the row does not reserve empty space.
                if (this@TableItemAdapter.block.showImages && candidate.photoUrl.isNotEmpty()) {
                    this.ivCandidate.visibility = View.VISIBLE
                    // Picasso loads the image asynchronously into the view after this bind
                    // returns.
                    Picasso.get().load(candidate.photoUrl).into(this.ivCandidate)
                } else {
                    this.ivCandidate.visibility = View.GONE
                }

                // An incumbent named "Lee" is shown as "Lee*"; other names are shown unchanged.
                this.tvCandidate.text = candidate.name.plus(if (candidate.incumbent) "*" else "")
                this.tvCandidate.setTextColor(this@TableItemAdapter.block.textColorNoCustomization)

                // With comma grouping, 1234567 votes prints as "1,234,567".
                this.tvVotes.text = String.format("%,d", candidate.totalVotes)
                this.tvVotes.setTextColor(this@TableItemAdapter.block.textColorNoCustomization)

                // Two decimals and a literal percent sign, so 52.3 prints as "52.30%".
                this.tvPercentage.text = String.format("%,.2f%%", candidate.votesPercentage)
                this.tvPercentage.setTextColor(this@TableItemAdapter.block.textColorNoCustomization)

                // The first row has no divider and every later row does; both cases are set
                // explicitly because holders are recycled.
                this.divider.visibility = if (position == 0) View.GONE else View.VISIBLE
                this.divider.setBackgroundColor(this@TableItemAdapter.block.textColorNoCustomization)
            }
        }
    }

    class TableItemViewHolder(val binding: ItemElectionTableBinding) : RecyclerView.ViewHolder(binding.root)

}
