/*
 * Shows each Card in block.assets as an election progress card with a nested vertical list of
 * candidates, each with a proportional bar. The outer adapter binds the card's background, title
 * and estimated-reporting text, all tinted from the shared Block. It then attaches a new
 * ProgressItemAdapter built from the same Block and that Card. The inner adapter fills in each
 * candidate's name, vote line and bar colors, then sizes the filled bar after the background bar
 * has been laid out.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.databinding.CardElectionProgressBinding
import com.callavia.android.databinding.ItemElectionProgressBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card

/**
 * There is one outer item per entry in block.assets, and every card takes its colors from this one
 * Block.
 */
class ElectionProgressAdapter(val block: Block) : RecyclerView.Adapter<ElectionProgressAdapter.ProgressViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgressViewHolder {
        val binding = CardElectionProgressBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProgressViewHolder(binding)
    }

    override fun getItemCount(): Int = this.block.assets.size

    override fun onBindViewHolder(holder: ProgressViewHolder, position: Int) {
        val card = this.block.assets[position]
        with(holder.binding) {
            this.root.setBackgroundColor(block.getElectionCardColor())

            this.tvTitle.text = card.title
            this.tvTitle.setTextColor(this@ElectionProgressAdapter.block.textColorNoCustomization)

            this.tvEstimated.setTextColor(this@ElectionProgressAdapter.block.textColorNoCustomization)
            this.tvEstimated.text = String.format(this.root.context.getString(R.string.est_f_of_votes_reported), 0.00)

            // A new layout manager and inner adapter are attached on every bind, so a recycled
            // holder shows the candidates of the card now bound rather than those of its previous
            // card.
            this.rvCandidates.layoutManager = LinearLayoutManager(this.root.context)
            this.rvCandidates.adapter = ProgressItemAdapter(this@ElectionProgressAdapter.block, card)
        }
    }

    class ProgressViewHolder(val binding: CardElectionProgressBinding) : RecyclerView.ViewHolder(binding.root)

    class ProgressItemAdapter(val block: Block, val card: Card) : RecyclerView.Adapter<ProgressItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgressItemViewHolder {
            val binding = ItemElectionProgressBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ProgressItemViewHolder(binding)
        }

        override fun getItemCount(): Int = this.card.candidates.size

        override fun onBindViewHolder(holder: ProgressItemViewHolder, position: Int) {
            val candidate = this.card.candidates[position]
            with(holder.binding) {
                this.tvTitle.text = candidate.name
                this.tvTitle.setTextColor(this@ProgressItemAdapter.block.textColorNoCustomization)

                // For example, 12345 votes at 45.678 gives "12,345 votes (45.68%)" in a locale
                // that groups with commas; the doubled %% prints a literal percent sign.
                this.tvVotes.text = String.format("%,d votes (%,.2f%%)", candidate.totalVotes, candidate.votesPercentage)
                this.tvVotes.setTextColor(this@ProgressItemAdapter.block.textColorNoCustomization)

                this.barBackground.setBackgroundColor(block.getProgressBarColor(position))

                this.barFilled.setBackgroundColor(block.getProgressBarColor(position))
                // A candidate with 0 percent gets no filled bar at all; the visibility is set in
                // both directions because holders are recycled.
                this.barFilled.visibility = if (candidate.votesPercentage > 0) View.VISIBLE else View.GONE

                // Size the filled bar once the background bar has been measured
                this.barBackground.post {
                    // This assumes votesPercentage is on a 0 to 100 scale: a 400 px background at
                    // 37.5 percent gives 400 * 37.5 / 100 = 150 px, and toInt truncates any
                    // fraction.
                    this.barFilled.layoutParams.width = (this.barBackground.measuredWidth * candidate.votesPercentage / 100).toInt()
                    // Changing layoutParams.width alone does not re-measure the view, so a layout
                    // pass is requested to apply the new width.
                    this.barFilled.requestLayout()
                }
            }
        }
    }

    class ProgressItemViewHolder(val binding : ItemElectionProgressBinding) : RecyclerView.ViewHolder(binding.root)

}
