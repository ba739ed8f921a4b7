/*
 * Renders a Block's assets as a mixed list. An asset whose assetType is "race" becomes a section
 * with an optional title and accent bar over a nested list of that race's candidates; any other
 * asset becomes a single candidate card. Candidate cards of both kinds show a name and a photo,
 * plus an underlined profile link that appears only when block.showProfile is true and that opens
 * ElectionDetailActivity with the candidate's uuid. The Block passed in supplies both the rows and
 * their colors.
 */
package com.callavia.android.feed.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockElectionsBinding
import com.callavia.android.databinding.CardElectionCandidateBinding
import com.callavia.android.electiondetail.ElectionDetailActivity
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.loadImageFromUrl

class ElectionCandidatesAdapter(val block: Block) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * 2 marks a race and 1 marks everything else; onCreateViewHolder maps these same numbers to
     * RaceViewHolder and CandidateViewHolder, so the two must change together.
     */
    override fun getItemViewType(position: Int): Int {
        return if (block.assets[position].assetType == "race") 2 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 2) {
            val binding = BlockElectionsBinding.inflate(inflater, parent, false)
            RaceViewHolder(binding)
        } else {
            val binding = CardElectionCandidateBinding.inflate(inflater, parent, false)
            CandidateViewHolder(binding)
        }
    }

    override fun getItemCount() = block.assets.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = block.assets[position]

        // Dispatch is by holder class rather than view type, which matches because
        // onCreateViewHolder built each holder from getItemViewType for that position.
        if (holder is CandidateViewHolder) {
            holder.binding.apply {
                tvName.text = data.title
                tvName.setTextColor(block.textColorNoCustomization)
                tvViewProfile.visibility = if (block.showProfile) View.VISIBLE else View.GONE
                // OR-ing keeps the existing paint flags, and setting the underline bit again on a
                // rebind changes nothing.
                tvViewProfile.let { it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG }
                tvViewProfile.setOnClickListener {
                    ElectionDetailActivity.openElectionDetails(
                        root.context,
                        data.uuid
                    )
                }
                ivPhoto.loadImageFromUrl(data.thumbnail)
            }
        } else if (holder is RaceViewHolder) {

            val race = data

            holder.binding.apply {
                // An empty title hides the heading and its accent bar.
                if (race.title.isNotEmpty()) {
                    // VISIBLE is set explicitly because a recycled race holder may still hide the
                    // title from an earlier race with an empty title.
                    tvTitle.apply {
                        visibility = View.VISIBLE
                        setTextColor(block.textColorNoCustomization)
                        text = race.title
                    }
                    vAccent.apply {
                        // CustomizationConfig decides the bar's visibility only on this path; the
                        // empty-title branch hides it regardless.
                        visibility = CustomizationConfig.getAccentBarVisibility(block)
                        setBackgroundColor(block.accentColorNoCustomization)
                    }
                } else {
                    tvTitle.visibility = View.GONE
                    vAccent.visibility = View.GONE
                }

                // A new layout manager and CandidateRaceAdapter are built on every bind, so a
                // recycled holder always lists this race's candidates.
                rvCards.layoutManager = LinearLayoutManager(root.context)
                rvCards.adapter = CandidateRaceAdapter(race, block)
            }
        }
    }

    /* ============================================================
       INNER ADAPTER: Candidates of a single race
       ============================================================ */
    private class CandidateRaceAdapter(val card: Card, val block: Block) :
        RecyclerView.Adapter<CandidateViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandidateViewHolder {
            val binding = CardElectionCandidateBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return CandidateViewHolder(binding)
        }

        /**
         * Rows come from the race Card's candidates, not from block.assets; block only supplies
         * colors and the showProfile switch.
         */
        override fun getItemCount() = card.candidates.size

        override fun onBindViewHolder(holder: CandidateViewHolder, position: Int) {
            val candidate = card.candidates[position]
            val binding = holder.binding
            binding.tvName.setTextColor(block.textColorNoCustomization)
            binding.tvName.text = candidate.name
            // Both cases are set, so a recycled row never keeps another candidate's incumbent
            // marker.
            binding.tvIncumbent.visibility = if (candidate.incumbent) View.VISIBLE else View.GONE
            binding.ivPhoto.loadImageFromUrl(candidate.photoUrl)
            binding.tvViewProfile.visibility = if (block.showProfile) View.VISIBLE else View.GONE
            binding.tvViewProfile.let { it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG }
            binding.tvViewProfile.setOnClickListener {
                ElectionDetailActivity.openElectionDetails(
                    binding.root.context,
                    candidate.uuid
                )
            }
        }
    }

    /* ============================================================
       HOLDERS
       ============================================================ */

    class CandidateViewHolder(val binding: CardElectionCandidateBinding) :
        RecyclerView.ViewHolder(binding.root)

    class RaceViewHolder(val binding: BlockElectionsBinding) :
        RecyclerView.ViewHolder(binding.root)
}
