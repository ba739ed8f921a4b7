/*
 * Shows the current weather in a feed block. One bind applies the block's colors and header. It
 * then subscribes to the hourly and daily weather lists of a MainViewModel scoped to the hosting
 * activity, so these views refill whenever the lists change. Because the model comes from the
 * activity, every such block on screen reads the same weather data. The two observer fields carry
 * each registration from one bind to the next.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockWeatherCurrentBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.WeatherUtil
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import java.util.Locale

class WeatherCurrentViewHolder(val binding: BlockWeatherCurrentBinding) :
    RecyclerView.ViewHolder(
        binding.root
    ), MainFeedViewHolder {
    /**
     * Null until the first bind; after that it holds the observer handed to observeInPlaceOf,
     * which is passed back on the next bind.
     */
    private var hourlyObserver: Observer<List<HourlyWeather>>? = null
    private var dailyObserver: Observer<List<DailyWeather>>? = null

    override fun bindViewHolder(block: Block) {
        // The background and body text colors come from the block's NoCustomization values, while
        // the title and accent colors come from CustomizationConfig.
        binding.clMain.setBackgroundColor(block.backgroundColorNoCustomization)

        // Header
        if (block.title.isEmpty()) {
            binding.tvTitle.visibility = View.GONE
        } else {
            binding.tvTitle.text = block.title
            binding.tvTitle.setTextColor( CustomizationConfig.getBlockTitleColor() )
            binding.tvTitle.visibility = View.VISIBLE
        }
        // The accent bar is styled even when the title is hidden, unlike the utility text block,
        // which hides the bar whenever the title is empty.
        binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
        binding.vAccent.setBackgroundColor( CustomizationConfig.getAccentColor(block))

        // Text colors
        binding.tvLocation.setTextColor( block.textColorNoCustomization )
        binding.tvWeatherIcon.setTextColor( block.accentTextColor )
        binding.tvTemperature.setTextColor( block.textColorNoCustomization )
        binding.tvShortDescription.setTextColor( block.textColorNoCustomization )
        binding.tvHiLo.setTextColor( block.textColorNoCustomization )
        binding.tvDescription.setTextColor( block.textColorNoCustomization )

        // Observing with the activity as owner; each bind replaces this holder's earlier
        // observers.
        val activity = itemView.activity()
        val model = ViewModelProvider( activity ).get(MainViewModel::class.java)
        // Only the first hourly entry is shown. An empty list leaves the views showing whatever
        // they already held.
        hourlyObserver = model.getHourlyWeather().observeInPlaceOf( hourlyObserver, activity ) {
            if (it.isNotEmpty()) {
                val weather = it[0]
                // Formats the temperature with the default locale, so a temperature of 72 becomes
                // "72°".
                binding.tvTemperature.text = String.format( Locale.getDefault(), "%d°", weather.temperature )
                // The icon is drawn as text in the typeface from WeatherUtil and is colored with
                // the block's accent text color set above.
                binding.tvWeatherIcon.typeface = WeatherUtil.getWeatherIconTypeface( itemView.context )
                binding.tvWeatherIcon.text = WeatherUtil.getIcon( weather.iconCode, itemView.context )
                binding.tvShortDescription.text = weather.conditions
            }
        }
        dailyObserver = model.getDailyWeather().observeInPlaceOf( dailyObserver, activity ) {
            if (it.isNotEmpty()) {
                val weather: DailyWeather = it[0]
                // This format passes no locale, unlike the other two. A city "Springfield" and
                // state "IL" give "Springfield, IL".
                binding.tvLocation.text =
                    String.format( "%s, %s", weather.city, weather.state )
                binding.tvDescription.text = weather.description
                // A high of 80 and a low of 61 give "H:80° L:61°".
                binding.tvHiLo.text = String.format(
                    Locale.getDefault(),
                    "H:%d° L:%d°",
                    weather.highTemp,
                    weather.lowTemp
                )
            }
        }
    }
}
