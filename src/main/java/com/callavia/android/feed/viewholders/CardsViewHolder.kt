/*
 * Binds the heading shared by card blocks. A non-empty block title is shown in the configured
 * title color, along with an accent bar whose visibility and color come from the configuration; an
 * empty title hides both. The class is open so subclasses can reuse this heading and bind their
 * own cards.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockCardsBinding
import com.callavia.android.feed.model.Block

open class CardsViewHolder(open val binding: BlockCardsBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        if (block.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
            binding.tvTitle.text = block.title
            binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
            binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.vAccent.visibility = View.GONE
        }
    }
}
