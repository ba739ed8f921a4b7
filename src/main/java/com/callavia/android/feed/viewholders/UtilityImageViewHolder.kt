/*
 * Shows a block as an image with an optional text title above it. The header title and accent bar
 * are shown only when the block has a title. A tap opens the block's link as a section topic.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockUtilityImageBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openSectionTopic

class UtilityImageViewHolder(var binding: BlockUtilityImageBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {
    override fun bindViewHolder(block: Block) {
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
            binding.tvTitle.text = block.title
            // The accent bar is set up only when there is a title; an empty title hides it.
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }
        // The text is set even when empty, and the line below hides the view in that case.
        binding.textUtilityTitle.text = block.textTitle
        binding.textUtilityTitle.visibility =
            if (block.textTitle.isNotEmpty()) View.VISIBLE else View.GONE
        // The text area's background color comes from the block's customization.
        binding.utilityTextLayout.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))
        binding.imageUtility.loadImageFromUrl(block.img)
        binding.root.setOnClickListener {
            // The topic is built from the block's title and link when the tap happens, so an empty
            // title is passed on as it is.
            val topic = SectionTopic(block.title, link = block.link)
            openSectionTopic(topic, binding.root.activity())
        }
    }
}
