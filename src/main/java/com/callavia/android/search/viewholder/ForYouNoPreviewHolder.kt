/*
 * Binds one text-only feed card with the title, the item's timestamp, and share, save and open
 * actions. Colors come from CustomizationConfig, and the flag and source views are hidden.
 */
package com.callavia.android.search.viewholder

import android.content.res.ColorStateList
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share

class ForYouNoPreviewHolder(val binding: CardHeadlineBinding) :
    RecyclerView.ViewHolder(binding.root), ForYouItemViewHolder {

    override fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel) {
        itemView.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
        binding.titleTextView.text = item.title
        binding.titleTextView.setTextColor(CustomizationConfig.blockTextColor)
        binding.flagTextView.visibility = View.GONE
        binding.sourceTextView.visibility = View.GONE
        binding.dateTextView.setTextColor(CustomizationConfig.blockTextColor)
        binding.dateTextView.text = item.getTimeStamp(binding.root.context)
        binding.shareButton.setOnClickListener {
            share(item, binding.root.context)
        }
        binding.shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
        binding.saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
        // The icon shows the stored bookmark state at bind time, so a recycled card does not keep
        // the previous item's icon.
        binding.saveButton.setImageResource(if (DbUtil.isBookmarked(item.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
        binding.saveButton.setOnClickListener {
            DbUtil.toggleBookmark(item)
            // After toggling, the icon is set from a fresh isBookmarked query rather than flipped
            // locally, so it matches whatever DbUtil stored.
            binding.saveButton.setImageResource(if (DbUtil.isBookmarked(item.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
        }
        itemView.setOnClickListener {
            // Opens the asset with its type and the fixed tag your_stories.
            openAsset(
                binding.root.context,
                item.id,
                item.type,
                "your_stories"
            )
        }
    }
}
