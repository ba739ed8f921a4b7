/*
 * Shows each asset of one block as a RecyclerView row. Assets flagged isBanner get a banner ad
 * holder (view type 1); all others get a headline card with a title, an optional flag and source,
 * a date, a badge, and share and bookmark buttons. Colours come from CustomizationConfig for the
 * block, and bookmark state is read from and toggled in DbUtil. Tapping a headline row gives the
 * block's audioPlayerCards and the tapped card to the activity-scoped MainViewModel.
 */
package com.callavia.android.feed.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.BannerViewHolder
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.share
import java.util.Locale

/**
 * Lists a block's assets as audio headline cards, with banner cards shown as ads.
 */
class AudioSliderAdapter(private val block: Block) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * viewType is the value getItemViewType returned: 1 means banner, and any other value gets a
     * headline card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == 1) {
            BannerViewHolder(ItemBannerAdBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            AudioSliderHolder(CardHeadlineBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The asset is read before the type check, so position must be a valid index into
        // block.assets for both kinds of row.
        val card = block.assets[position]

        if (getItemViewType(position) == 1) {
            (viewHolder as BannerViewHolder).bindViewHolder(block.bannerAdUnit)
        } else if (viewHolder is AudioSliderHolder) {
            viewHolder.binding.titleTextView.text = card.title
            viewHolder.binding.titleTextView.setTextColor(CustomizationConfig.getTextColor(block))
            viewHolder.itemView.backgroundTintList =
                ColorStateList.valueOf(CustomizationConfig.getBackgroundColor(block))

            viewHolder.binding.ivSound.visibility = View.VISIBLE
            viewHolder.binding.ivSound.setColorFilter(CustomizationConfig.getTextColor(block))

            // An empty flags string hides the label; otherwise it is shown uppercased with the
            // device's default locale, on the card's flagColor.
            if (card.flags.isEmpty()) {
                viewHolder.binding.flagTextView.visibility = View.GONE
            } else {
                viewHolder.binding.flagTextView.visibility = View.VISIBLE
                viewHolder.binding.flagTextView.setBackgroundColor(card.flagColor)
                viewHolder.binding.flagTextView.text = card.flags.uppercase(Locale.getDefault())
            }

            // An empty source always hides the view. A non-empty one takes its visibility from
            // CustomizationConfig.blockSourceVisibility, so it can still end up hidden.
            if (card.source.isEmpty()) {
                viewHolder.binding.sourceTextView.visibility = View.GONE
            } else {
                viewHolder.binding.sourceTextView.visibility = CustomizationConfig.blockSourceVisibility
                viewHolder.binding.sourceTextView.text = card.source
                viewHolder.binding.sourceTextView.setTextColor(CustomizationConfig.getTextColor(block))
            }

            viewHolder.binding.dateTextView.text =
                CustomizationConfig.formatBlockDate(viewHolder.itemView.context, card.date)
            viewHolder.binding.dateTextView.setTextColor(CustomizationConfig.getTextColor(block))
            CustomizationConfig.setBadgeIfNeeded(
                viewHolder.binding.ivBadge,
                card
            )

            viewHolder.binding.shareButton.setOnClickListener { share(card, viewHolder.itemView.context) }
            viewHolder.binding.shareButton.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            viewHolder.binding.saveButton.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            // The icon shows the bookmark state stored for card.uuid at the time of binding.
            viewHolder.binding.saveButton.setImageResource(
                if (DbUtil.isBookmarked(card.uuid)) R.drawable.bookmark_fill else R.drawable.bookmark
            )

            // After the toggle, notifyItemChanged makes RecyclerView rebind this row, so the icon
            // set above is read again from DbUtil. Without it the icon would keep its old state
            // until the row is bound again.
            viewHolder.binding.saveButton.setOnClickListener {
                DbUtil.toggleBookmark(card)
                notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }

            // The view model is scoped to the hosting activity, so all rows share one
            // MainViewModel. This needs the view's context to resolve to a BaseActivity, or
            // activity() throws.
            val viewModel = ViewModelProvider(viewHolder.itemView.activity()).get(
                MainViewModel::class.java)
            // The whole row is the tap target, and it passes the block's full audioPlayerCards
            // list together with the tapped card.
            viewHolder.itemView.setOnClickListener {
                viewModel.setAudioPlayer(block.audioPlayerCards, card)
            }
        }
    }

    /**
     * Banner items are counted too, so the row count equals the number of assets.
     */
    override fun getItemCount(): Int {
        return block.assets.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (block.assets[position].isBanner) 1 else 0
    }

    class AudioSliderHolder(val binding: CardHeadlineBinding) : ViewHolder(binding.root)
}
