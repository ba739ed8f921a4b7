/*
 * Binds one feed block to a text card with an optional header and accent bar, an aligned title, a
 * message and a background color, and makes the whole card open a section topic built from the
 * block. All work happens in the single bind call. Every view property the call touches is set on
 * each branch, so a recycled holder keeps nothing from its previous block.
 */
package com.callavia.android.feed.viewholders

import android.graphics.Color
import android.view.Gravity
import android.view.View
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockUtilityTextBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openSectionTopic
import com.callavia.android.utilities.parseColor
import androidx.recyclerview.widget.RecyclerView

class UtilityTextViewHolder(var binding: BlockUtilityTextBinding) :
    RecyclerView.ViewHolder(
        binding.root
    ), MainFeedViewHolder {
    override fun bindViewHolder(block: Block) {
        // Header
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
            // Set the text for the title if there is one
            binding.tvTitle.text = block.title
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }
        binding.textUtilityTitle.text = block.textTitle
        // The alignment string must match exactly: "left" gives START, "right" gives END, and any
        // other value, such as "", null or "Left", centers the title.
        when (block.textTitleAlign) {
            "left" -> {
                binding.textUtilityTitle.gravity = Gravity.START
            }
            "right" -> {
                binding.textUtilityTitle.gravity = Gravity.END
            }
            else -> {
                binding.textUtilityTitle.gravity = Gravity.CENTER
            }
        }
        binding.utilityTextLayout.setBackgroundColor(
            CustomizationConfig.getBackgroundColor(
                block
            )
        )
        binding.textUtilityTitle.setTextColor(getTitleTextColor(block.textTitleColor))
        binding.textUtilityMessage.setTextColor(block.textColorNoCustomization)
        binding.textUtilityMessage.text = block.text
        // The listener is replaced on every bind and captures this block, so a recycled card opens
        // the topic of its latest block. The topic takes block.title even when the header is
        // hidden because the title is empty.
        binding.root.setOnClickListener { v: View? ->
            val topic = SectionTopic(block.title, link = block.link)
            openSectionTopic(topic, binding.root.activity())
        }
    }

    // Falls back to black when no title color is configured
    private fun getTitleTextColor(titleTextColor: String?): Int {
        if (!titleTextColor.isNullOrEmpty()) {
            // Any non-empty string goes to parseColor unchecked; null and "" both fall through to
            // black.
            return titleTextColor.parseColor()
        }
        return Color.BLACK
    }
}
