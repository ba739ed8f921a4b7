/*
 * Shows a row of topics and highlights the one at the selected index with the configured tab
 * colours and the marker image. A tap moves the highlight, redraws the row and passes the tapped
 * topic to the listener. Assigning values resets the highlight to the first topic.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemSubSectionBinding
import com.callavia.android.sections.model.SectionTopic

/**
 * The section feed's strip of sub-sections (the section itself first); the tapped one is marked
 * and handed to the listener.
 */
class SubSectionAdapter : RecyclerView.Adapter<SubSectionAdapter.SubSectionHolder>() {

    class SubSectionHolder(val binding: ItemSubSectionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The default does nothing, so taps made before setListener is called are ignored.
     */
    private var listener: (SectionTopic) -> Unit = {}
    /**
     * This is the index into values of the highlighted topic. It starts at 0, so the first topic
     * is marked before any tap.
     */
    private var selected = 0

    var values: List<SectionTopic> = emptyList()
        set(value) {
            field = value
            // A new list always starts with its first topic marked, even when the old index would
            // still fit.
            selected = 0
            // The whole row is rebound because both the item count and each highlight may change.
            notifyDataSetChanged()
        }

    fun setListener(l: (SectionTopic) -> Unit) {
        listener = l
    }

    override fun getItemCount() = values.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubSectionHolder {
        val binding = ItemSubSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // A strip item is as wide as its title.
        binding.root.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        return SubSectionHolder(binding)
    }

    override fun onBindViewHolder(holder: SubSectionHolder, position: Int) {
        val topic = values[position]
        holder.binding.tvSubSection.text = topic.title
        holder.binding.tvSubSection.setTextColor(
            if (position == selected) CustomizationConfig.tabSelectedColor else CustomizationConfig.tabUnselectedColor)
        holder.binding.ivSelected.visibility = if (position == selected) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens, not when the item is bound, so it matches
            // the item's current place in the adapter.
            selected = holder.bindingAdapterPosition
            // Every item is rebound, which clears the old highlight and draws the new one.
            notifyDataSetChanged()
            listener(topic)
        }
    }
}
