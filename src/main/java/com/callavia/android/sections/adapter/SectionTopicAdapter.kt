/*
 * Lists SectionTopic entries as rows with a title, an optional icon and a chevron, all coloured
 * from CustomizationConfig. If the topic's icon string passes isValidURL, the icon is shown and
 * loaded with Glide, and the title is set to 15sp. Otherwise the icon is hidden and the title is
 * set to 19sp. Tapping a row passes the topic and the row's hosting activity to openSectionTopic.
 */
package com.callavia.android.sections.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemSectionBinding
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openSectionTopic
import com.callavia.android.utilities.network.isValidURL

class SectionTopicAdapter(private val topics: List<SectionTopic>) : RecyclerView.Adapter<SectionTopicAdapter.SectionHolder>() {

    inner class SectionHolder(var binding: ItemSectionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder {
        return SectionHolder(ItemSectionBinding
                .inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val topic = topics[position]
        holder.binding.apply {
            tvTitle.text = topic.title
            root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            tvTitle.setTextColor(CustomizationConfig.sectionTextColor)
            ivChevron.setColorFilter(CustomizationConfig.sectionIndicatorColor)
            // Both branches set icon visibility and text size explicitly. Otherwise a reused
            // holder first bound to a topic with an icon would keep the icon and the 15sp title
            // when rebound to a topic without one.
            if (topic.icon.isValidURL()) {
                ivIcon.isVisible = true
                // Glide.with(root.context) ties the image request to that context's lifecycle.
                Glide.with(root.context).load(topic.icon)
                    .into(ivIcon)

                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            } else {
                ivIcon.isGone = true
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            }
            root.setOnClickListener {
                // The activity is looked up from the row's view when the tap happens, not when the
                // row is bound.
                openSectionTopic(topic, root.activity())
            }
        }
    }

    override fun getItemCount() = topics.size
}
