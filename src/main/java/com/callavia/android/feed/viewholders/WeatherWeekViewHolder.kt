/*
 * Shows a weekly weather block. Binding styles the title, accent bar, location and subtitle, then
 * observes MainViewModel's daily stream through the activity. Each update writes the location from
 * the first day and hands the whole list, with the block, to a DailyWeatherAdapter shown in a
 * vertical list. Unlike the hourly block, one adapter lives for the whole holder and is reattached
 * on each bind.
 */
package com.callavia.android.feed.viewholders

import android.content.res.ColorStateList
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockWeatherWeekBinding
import com.callavia.android.feed.adapter.DailyWeatherAdapter
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import androidx.recyclerview.widget.RecyclerView

class WeatherWeekViewHolder(val binding: BlockWeatherWeekBinding) : RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {
    /**
     * Created once per holder, so the same instance receives items from every bind's observer.
     */
    val adapter = DailyWeatherAdapter()
    private var dailyObserver: Observer<List<DailyWeather>>? = null

    override fun bindViewHolder(block: Block) {
        binding.clMain.setBackgroundColor(block.backgroundColorNoCustomization)
        if (block.title.isEmpty()) binding.tvTitle.visibility = GONE else {
            binding.tvTitle.text = block.title
            binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
            binding.tvTitle.visibility = VISIBLE
        }

        binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
        binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))

        binding.tvLocation.setTextColor(block.textColorNoCustomization)
        binding.tvDays.setTextColor(block.textColorNoCustomization)
        // The next_s_days format is always filled with 7, whatever number of days the stream
        // delivers.
        binding.tvDays.text = String.format(binding.root.context.getString(R.string.next_s_days), 7)
        ImageViewCompat.setImageTintList(binding.ivLocation, ColorStateList.valueOf(block.textColorNoCustomization))

        val activity = itemView.activity()
        val vm = ViewModelProvider(activity).get(MainViewModel::class.java)
        // Observing through the activity; each bind replaces this holder's earlier observer.
        dailyObserver = vm.getDailyWeather().observeInPlaceOf(dailyObserver, activity) {
            // Only the first entry sets the location. An empty list keeps the previous text but
            // still reaches the adapter below.
            if (it.isNotEmpty()) {
                val item = it[0]
                binding.tvLocation.text = String.format("%s, %s", item.city, item.state)
            }

            adapter.setItems(it, block)
        }

        // Uses the default vertical orientation and is set on every bind, after the observer is
        // registered.
        binding.rvWeatherDays.layoutManager = LinearLayoutManager(itemView.context)
        binding.rvWeatherDays.adapter = adapter

    }
}
