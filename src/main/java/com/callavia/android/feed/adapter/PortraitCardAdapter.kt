/*
 * Shows a block's assets as portrait cards and puts a banner ad in any slot whose asset is marked
 * isBanner. getItemViewType labels banner slots 2 and cards 0, and onCreateViewHolder and
 * onBindViewHolder branch on that same value, so the two must stay in step. Card styling comes
 * from the block through CustomizationConfig, and a tap opens the asset using the block's style.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardPortraitBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.isDeviceTablet
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.openAsset
import java.util.Locale

/*
* RecyclerView for Block with Horizontal Grid
* */
class PortraitCardAdapter(val block: Block) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class PortraitCardHolder(val binding: CardPortraitBinding) :
        RecyclerView.ViewHolder(binding.root)


    override fun getItemCount() = block.assets.size

    /**
     * For example, assets [card, banner, card] give types 0, 2, 0, so position 1 gets a
     * BannerViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = block.assets[position]
        return if (item.isBanner) 2 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 2 falls through to a portrait card.
        if (viewType == 2) {
            return BannerViewHolder(
                ItemBannerAdBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }
        return PortraitCardHolder(
            CardPortraitBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * itemViewType was set from getItemViewType when the holder was created, so the casts below
     * match the holder that was inflated.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        //Check banner view holder
        if (viewHolder.itemViewType == 2) {
            (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
            // A banner slot shows the block's ad unit and skips all card binding.
            return
        }
        val item = block.assets[position]
        val binding = (viewHolder as PortraitCardHolder).binding
        // On phones the width from the layout XML is kept; only tablets override it.
        if (binding.root.context.isDeviceTablet()) {
            //Fixed card width of 240dp on tablets
            binding.root.layoutParams.width = 240f.dpToPx(binding.root.context)
        }
        binding.root.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))
        binding.tvTitle.text = item.title
        binding.tvTitle.setTextColor(CustomizationConfig.getTextColor(block))

        binding.ivResourceUrl.loadImageFromUrl(url = item.imageUrl)

        binding.playIconImageView.setBackgroundColor(CustomizationConfig.getAccentColor(block))

        // The play icon shows only when assetIcon equals "video".
        binding.playIconImageView.isVisible =
            item.assetIcon == "video"

        //Flag
        if (item.flags.isEmpty()) {
            // Visibility is set in both branches because recycled holders keep the state of their
            // last item.
            binding.flagTextView.visibility = View.GONE
        } else {
            binding.flagTextView.visibility = View.VISIBLE
            binding.flagTextView.setBackgroundColor(item.flagColor)
            binding.flagTextView.text = item.flags.uppercase(Locale.getDefault())
        }

        /*
        * Open content on Content Details Page
        * */
        binding.root.setOnClickListener {
            // The click reads item and block.style from this bind, so a reused holder opens its
            // current asset.
            openAsset(binding.root.context, item, block.style)
        }
    }
}
