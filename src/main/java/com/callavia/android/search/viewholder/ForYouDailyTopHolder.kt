/*
 * Fills a feed row with a header icon and a horizontal strip of daily top stories. Binding picks
 * the header from ProfileConfig: either the heart image, or a clear-weather glyph drawn with the
 * weather typeface. It then sets a horizontal layout manager and a new DailyTopAdapter over the
 * items the view model returns from getDailyTopItems. The adapter inflates one card per item,
 * styles it from CustomizationConfig, loads the thumbnail with Picasso and opens the asset on tap.
 */
package com.callavia.android.search.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.CardDailyTopBinding
import com.callavia.android.databinding.HolderDailyTopBinding
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.WeatherUtil
import com.callavia.android.utilities.openAsset

class ForYouDailyTopHolder(val binding: HolderDailyTopBinding) :
    RecyclerView.ViewHolder(binding.root), ForYouItemViewHolder {

    override fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel) {
        if (ProfileConfig.showYourStoriesMarketing()) {
            binding.ivHeart.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the sun view's space in the layout while the heart
            // is shown.
            binding.tvSun.visibility = View.INVISIBLE
        } else {
            // The sun glyph is text, so it is given the weather typeface from WeatherUtil to
            // render as an icon.
            binding.tvSun.typeface = WeatherUtil.getWeatherIconTypeface(binding.root.context)
            binding.tvSun.text = WeatherUtil.getIcon("clear", binding.root.context)
        }
        binding.rvTopStories.layoutManager = LinearLayoutManager(
            binding.root.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // The items are fetched once per bind. The adapter is not notified of later changes, so
        // they appear only after the row is bound again.
        binding.rvTopStories.adapter = DailyTopAdapter(viewModel.getDailyTopItems())
    }

    class DailyTopAdapter(val items: List<SearchItem>) :
        RecyclerView.Adapter<DailyTopAdapter.DailyTopHolder>() {

        class DailyTopHolder(val binding: CardDailyTopBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyTopHolder {
            val binding = CardDailyTopBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return DailyTopHolder(binding)
        }

        override fun onBindViewHolder(holder: DailyTopHolder, position: Int) {
            val item = items[position]
            holder.itemView.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
            holder.binding.titleTextView.text = item.title
            holder.binding.titleTextView.setTextColor(CustomizationConfig.blockTextColor)
            holder.binding.ivPlay.setBackgroundColor(CustomizationConfig.blockAccentColor)
            holder.binding.ivPlay.visibility =
                if (item.isVideo) View.VISIBLE else View.GONE
            // previewUrl is non-null here. The placeholder shows the default image until the
            // download finishes, and for an item with no preview.
            if (item.previewUrl.isNotEmpty()) {
                Picasso.get().load(item.previewUrl).placeholder(R.drawable.default_image)
                    .into(holder.binding.ivThumb)
            } else {
                // Cancelling any pending load for this recycled view stops an earlier item's image
                // from arriving after the default image is set.
                Picasso.get().cancelRequest(holder.binding.ivThumb)
                holder.binding.ivThumb.setImageResource(R.drawable.default_image)
            }
            holder.itemView.setOnClickListener {
                // The item's type and the fixed tag daily_five are passed through to openAsset.
                openAsset(
                    holder.itemView.context,
                    item.id,
                    item.type,
                    "daily_five"
                )
            }
        }

        override fun getItemCount() = items.size
    }
}
