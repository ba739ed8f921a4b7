/*
 * Binds each asset of one pinned-content block to a card, styled with the block's colours and
 * shapes from CustomizationConfig. The RecyclerView asks getItemCount for the size, inflates one
 * binding per holder in onCreateViewHolder, and fills it in onBindViewHolder. Binding reads the
 * bookmark state from DbUtil, so a bookmark tap writes through DbUtil and then asks for a rebind
 * of that row to refresh the icon. Share, save and card taps are wired again on every bind, so
 * each listener uses the item of the current position.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardPinnedContentBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Adapter for a pinned-content block; every entry in block.assets is bound as a card.
 */
class PinnedContentAdapter(private val block: Block) :
    RecyclerView.Adapter<PinnedContentAdapter.PinnedContentViewHolder>() {

    /**
     * Keeps the inflated binding so onBindViewHolder can reach the views without looking them up
     * again.
     */
    class PinnedContentViewHolder(val binding: CardPinnedContentBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The count comes straight from block.assets, so an empty asset list shows no cards.
     */
    override fun getItemCount() = block.assets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinnedContentViewHolder {
        return PinnedContentViewHolder(
            CardPinnedContentBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * Holders are recycled, so every optional view gets its visibility set in both branches below;
     * otherwise a hidden flag or source row could carry over from an earlier item.
     */
    override fun onBindViewHolder(holder: PinnedContentViewHolder, position: Int) {
        val binding = holder.binding
        val item = block.assets[position]

        // The card background, thumbnail shape, play-button shape and play-icon colour all come
        // from the block, so every card in one block looks the same.
        binding.cvMain.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))

        binding.imageView.shapeAppearanceModel =
            CustomizationConfig.getThumbShapeAppearanceModel(block, holder.itemView.context)

        binding.cvPlay.shapeAppearanceModel =
            CustomizationConfig.getPlayShapeAppearanceModel(block, holder.itemView.context)
        binding.playIconImageView.setBackgroundColor(
            CustomizationConfig.getAccentColor(
                block
            )
        )

        binding.titleTextView.text = item.title
        binding.titleTextView.setTextColor(CustomizationConfig.getTextColor(block))

        //Flag
        if (item.flags.isEmpty()) {
            // GONE rather than INVISIBLE, so an item with no flags leaves no empty gap in the
            // layout.
            binding.flagTextView.visibility = View.GONE
        } else {
            binding.flagTextView.visibility = View.VISIBLE
            binding.flagTextView.setBackgroundColor(item.flagColor)
            binding.flagTextView.text = item.flags.uppercase(Locale.getDefault())
        }

        // An empty source hides both the source line and the section label together.
        if (item.source.isEmpty()) {
            binding.sourceTextView.visibility = View.GONE
            binding.tvSection.visibility = View.GONE
        } else {
            // The source line's visibility is a global setting, while tvSection shows the same
            // source text tinted with the global accent colour whenever the source is non-empty.
            binding.sourceTextView.visibility = CustomizationConfig.blockSourceVisibility
            binding.sourceTextView.text = item.source

            binding.tvSection.visibility = View.VISIBLE
            binding.tvSection.text = item.source
            binding.tvSection.setTextColor(CustomizationConfig.blockAccentColor)
            binding.sourceTextView.setTextColor(CustomizationConfig.getTextColor(block))
        }

        binding.dateTextView.text =
            CustomizationConfig.formatBlockDate(holder.itemView.context, item.date)
        binding.dateTextView.setTextColor(CustomizationConfig.getTextColor(block))


        // The play overlay appears only when assetIcon is exactly "video"; any other value,
        // including an empty one, hides it.
        binding.cvPlay.visibility = if (item.assetIcon == "video") View.VISIBLE else View.GONE
        binding.imageView.loadImageFromUrl(url = item.imageUrl)
        binding.shareButton.setOnClickListener {
            share(item, binding.root.context)
        }

        binding.shareButton.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
        binding.saveButton.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
        // The icon reflects the bookmark state stored in DbUtil at bind time, looked up by the
        // item's uuid.
        binding.saveButton.setImageResource(if (DbUtil.isBookmarked(item.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark)
        binding.saveButton.setOnClickListener {
            DbUtil.toggleBookmark(item)
            notifyItemChanged(holder.absoluteAdapterPosition)
        }

        /**
         * Open content on Content Details Page
         */
        holder.itemView.setOnClickListener {
            // block.style is passed along with the item, so how the asset opens can depend on the
            // block's style.
            openAsset(holder.itemView.context, item, block.style)
        }
    }


}
