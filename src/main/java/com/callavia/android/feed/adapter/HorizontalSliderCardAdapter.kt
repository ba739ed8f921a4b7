/*
 * Draws each asset of a block as a slider card with a single view type, so each position maps
 * straight to block.assets. Styling comes from CustomizationConfig for the block. The card's
 * source fills both a section label and a source label. The save button toggles the bookmark in
 * DbUtil and then asks for its row to be bound again, which refreshes the icon.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHorizontalSliderBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Binds each asset of the block as a slider card.
 */
class HorizontalSliderCardAdapter(private val block: Block) :
    RecyclerView.Adapter<HorizontalSliderCardAdapter.HorizontalSliderViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HorizontalSliderViewHolder {
        return HorizontalSliderViewHolder(
            CardHorizontalSliderBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * Every field is set again on each bind because holders are reused for other positions.
     */
    override fun onBindViewHolder(holder: HorizontalSliderViewHolder, position: Int) {
        val card = block.assets[position]

        val binding = holder.binding
        binding.root.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
        binding.ivResourceUrl.shapeAppearanceModel =
            CustomizationConfig.getThumbShapeAppearanceModel(block, binding.root.context)
        // The play container gets its own shape model, separate from the thumbnail's.
        binding.cvPlay.shapeAppearanceModel =
            CustomizationConfig.getPlayShapeAppearanceModel(block, binding.root.context)
        binding.playIconImageView.setBackgroundColor(CustomizationConfig.getAccentColor(block))

        // An empty source leaves both labels GONE. A non-empty source forces the section label
        // VISIBLE, while the source label follows blockSourceVisibility.
        if (card.source.isEmpty()) {
            binding.tvSource.visibility = View.GONE
        }

        // An empty source hides the section label; a non-empty one shows it with the source.
        if (card.source.isEmpty()) {
            binding.tvSection.visibility = View.GONE
        } else {
            binding.tvSection.visibility = View.VISIBLE
            binding.tvSection.text = card.source
            binding.tvSource.visibility = CustomizationConfig.blockSourceVisibility
            binding.tvSource.text = card.source
            binding.tvSource.setTextColor(CustomizationConfig.getTextColor(block))
        }
        binding.tvTitle.text = card.title
        binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))
        binding.ivResourceUrl.loadImageFromUrl(card.imageUrl)

        CustomizationConfig.setBadgeIfNeeded(binding.ivBadge, card)

        // The whole play container is hidden unless assetIcon is exactly "video".
        binding.cvPlay.visibility = if (card.assetIcon == "video") View.VISIBLE else View.GONE

        // A flag such as "live" shows as "LIVE" in the device locale. The GONE branch clears state
        // left by a reused card.
        if (card.flags.isEmpty()) {
            binding.flagTextView.visibility = View.GONE
        } else {
            binding.flagTextView.visibility = View.VISIBLE
            binding.flagTextView.setBackgroundColor(card.flagColor)
            binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
        }

        binding.shareButton.setOnClickListener { share(card, binding.root.context) }
        binding.shareButton.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)

        binding.saveButton.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
        binding.saveButton.setImageResource(
            if (DbUtil.isBookmarked(card.uuid)) {
                R.drawable.bookmark_fill
            } else {
                R.drawable.bookmark
            }
        )
        // The click writes the toggled state through DbUtil. notifyItemChanged at the holder's
        // current position then runs onBindViewHolder again, which redraws the icon from
        // isBookmarked.
        binding.saveButton.setOnClickListener {
            DbUtil.toggleBookmark(card)
            notifyItemChanged(holder.absoluteAdapterPosition)
        }
        // The listener captures the card from this bind and is replaced on every rebind.
        holder.itemView.setOnClickListener {
            openAsset(binding.root.context, card, block.style)
        }
    }

    /**
     * Only asset entries count here, since every position is a slider card.
     */
    override fun getItemCount(): Int {
        return block.assets.size
    }

    class HorizontalSliderViewHolder(val binding: CardHorizontalSliderBinding) :
        RecyclerView.ViewHolder(binding.root)
}
