/*
 * Binds an alert block into a pager of alert messages that moves forward on its own, with a title
 * showing the current page out of the total. Each bind installs a new adapter and replaces the
 * previous page callback, so only one callback updates the title. It also cancels the previous
 * timer coroutine before launching a new one in the activity's lifecycle scope. Each page shows
 * one asset's title and opens that asset when tapped.
 */
package com.callavia.android.feed.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockAlertBinding
import com.callavia.android.databinding.ItemAlertBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class AlertViewHolder(val binding: BlockAlertBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    // The page callback and page cycle of the last bind, replaced on the next one.
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    private var autoSlide: Job? = null

    override fun bindViewHolder(block: Block) {

        binding.root.setBackgroundColor(CustomizationConfig.getAccentColor(block))
        binding.tvTitle.setTextColor(block.accentTextColor)
        binding.viewPager.setBackgroundColor(CustomizationConfig.getBackgroundColor(block))

        binding.viewPager.adapter = ItemAlertAdapter(block)
        // Unregistering first keeps callbacks from piling up on the pager when a recycled holder
        // is bound again.
        pageCallback?.let { binding.viewPager.unregisterOnPageChangeCallback(it) }
        pageCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateTitleText()
            }
        }
        binding.viewPager.registerOnPageChangeCallback(pageCallback!!)
        // Sets the title for the page shown now, without waiting for a page change.
        updateTitleText()

        // Cancelling first stops a recycled holder from running two timers that both advance the
        // same pager.
        autoSlide?.cancel()
        autoSlide = binding.root.activity().lifecycleScope.launch(Dispatchers.Main) {
            // Cycle through the alerts, wrapping back to the first one
            while (true) {
                // Pages advance every 45 seconds, until the next bind or the end of the
                // activity's lifecycle scope.
                delay(45_000L)
                val itemCount = binding.viewPager.adapter?.itemCount ?: 0
                // Skipping an empty pager also avoids a modulo by zero.
                if (itemCount > 0) {
                    // With 3 alerts, page index 2 becomes (2 + 1) % 3 = 0, wrapping back to the
                    // first alert.
                    binding.viewPager.currentItem = (binding.viewPager.currentItem + 1) % itemCount
                }
            }
        }
    }

    private fun updateTitleText() {
        // The pager index is zero-based, so index 1 of 5 alerts shows as "2/5" under the
        // breaking-live label.
        binding.tvTitle.text = String.format(
            Locale.getDefault(),
            "%s\n        %d/%d",
            binding.root.context.getString(R.string.breaking_live),
            binding.viewPager.currentItem + 1,
            binding.viewPager.adapter?.itemCount
        )
    }

    private class ItemAlertAdapter(val block: Block) : RecyclerView.Adapter<ItemAlertHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAlertHolder {
            val binding = ItemAlertBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ItemAlertHolder(binding)
        }

        /**
         * One page per asset.
         */
        override fun getItemCount(): Int = block.assets.size

        override fun onBindViewHolder(holder: ItemAlertHolder, position: Int) {
            val card = block.assets[position]
            holder.binding.tvMessage.text = card.title
            holder.binding.tvMessage.setTextColor(CustomizationConfig.getTextColor(block))
            // The asset opens with the block's style.
            holder.itemView.setOnClickListener {
                openAsset(holder.itemView.context, card, block.style)
            }
        }
    }

    private class ItemAlertHolder(val binding: ItemAlertBinding) : RecyclerView.ViewHolder(binding.root)
}
