/*
 * Lists related content items by title only, one row per entry in the given list. Tapping a row
 * opens that item through openAsset, using the fixed type "article" and the owning block's style.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemElectionsRelatedBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.RelatedContent
import com.callavia.android.utilities.openAsset

class ElectionsRelatedAdapter(val block: Block, val content: List<RelatedContent>) : RecyclerView.Adapter<ElectionsRelatedAdapter.ElectionsRelatedViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElectionsRelatedViewHolder {
        val binding = ItemElectionsRelatedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ElectionsRelatedViewHolder(binding)
    }

    override fun getItemCount(): Int = this.content.size

    override fun onBindViewHolder(holder: ElectionsRelatedViewHolder, position: Int) {
        // This local shadows the content list property, so below it refers to the single item at
        // this position.
        val content = this.content[position]
        with(holder.binding) {
            this.tvTitle.text = content.title
            // The listener is replaced on every bind and captures this position's item, so a
            // recycled row opens the item it currently shows.
            this.root.setOnClickListener {
                openAsset(this.root.context, content.uuid, "article", this@ElectionsRelatedAdapter.block.style)
            }
        }
    }

    class ElectionsRelatedViewHolder(val binding: ItemElectionsRelatedBinding) : RecyclerView.ViewHolder(binding.root)
}
