/*
 * Lists one row per DailyWeather day, with a details section (rain, humidity, wind, UV index) that
 * is open on at most one row at a time. setItems supplies both the days and the Block whose colors
 * every row uses. The list starts empty, so no row binds and the lateinit block is not read before
 * setItems runs. A tap toggles selectedPosition and rebinds all rows.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemDailyWeatherBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.utilities.WeatherUtil
import java.util.Locale

class DailyWeatherAdapter : RecyclerView.Adapter<DailyWeatherAdapter.DailyWeatherHolder>() {

    /**
     * Holds its own copy of the elements; the caller's list object is not kept.
     */
    private val weatherList = ArrayList<DailyWeather>()
    /**
     * Index of the expanded row, or -1 when none is open; setItems leaves it unchanged, so after a
     * reload the same index stays expanded.
     */
    private var selectedPosition = -1
    lateinit var block: Block

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyWeatherHolder {
        val binding = ItemDailyWeatherBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DailyWeatherHolder(binding)
    }

    override fun onBindViewHolder(holder: DailyWeatherHolder, position: Int) {
        val item = weatherList[position]
        val binding = holder.binding

        binding.tvDate.text = item.dayName
        binding.tvDate.setTextColor(block.textColorNoCustomization)
        // %d needs an integral value and is formatted for the device locale, so a highTemp of 72
        // shows as 72°.
        binding.tvHighTemp.text = String.format(Locale.getDefault(), "%d°", item.highTemp)
        binding.tvHighTemp.setTextColor(block.textColorNoCustomization)
        binding.tvLowTemp.text = String.format(Locale.getDefault(), "%d°", item.lowTemp)
        binding.tvLowTemp.setTextColor(block.secondaryTextColor)
        binding.tvDescription.text = item.description
        binding.tvDescription.setTextColor(block.textColorNoCustomization)
        binding.tvRain.text = item.precipChance
        binding.tvRain.setTextColor(block.valueTextColor)
        binding.tvRainLabel.setTextColor(block.conditionTextColor)
        binding.tvHumidity.text = item.humidity
        binding.tvHumidity.setTextColor(block.valueTextColor)
        binding.tvHumidityLabel.setTextColor(block.conditionTextColor)
        binding.tvWind.text = item.windSpeed
        binding.tvWind.setTextColor(block.valueTextColor)
        binding.tvWindLabel.setTextColor(block.conditionTextColor)
        binding.tvUvIndex.text = item.uvIndex
        binding.tvUvIndex.setTextColor(block.valueTextColor)
        binding.tvUvIndexLabel.setTextColor(block.conditionTextColor)

        binding.tvWeatherIcon.typeface = WeatherUtil.getWeatherIconTypeface(binding.root.context)
        binding.tvWeatherIcon.text = WeatherUtil.getIcon(item.iconCode, binding.root.context)
        binding.tvWeatherIcon.setTextColor(block.textColorNoCustomization)

        holder.itemView.setOnClickListener {
            // The position is read at tap time rather than at bind: with row 2 open, tapping row 2
            // gives -1 and closes it, while tapping row 4 gives 4, closing row 2 and opening row 4
            // once every row rebinds.
            selectedPosition = if (selectedPosition == holder.bindingAdapterPosition) -1 else holder.bindingAdapterPosition
            notifyDataSetChanged()
        }

        // Both branches set rotation and visibility because a recycled holder may arrive either
        // expanded or collapsed.
        if (selectedPosition == holder.bindingAdapterPosition) {
            binding.ivChevron.rotation = 90f
            binding.clExpand.visibility = View.VISIBLE
        } else {
            binding.ivChevron.rotation = 0f
            binding.clExpand.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return weatherList.size
    }

    /**
     * Clearing first makes the new list replace the old one rather than append to it.
     */
    fun setItems(list: List<DailyWeather>, block: Block) {
        weatherList.clear()
        weatherList.addAll(list)
        this.block = block
        notifyDataSetChanged()
    }

    class DailyWeatherHolder(val binding: ItemDailyWeatherBinding) : RecyclerView.ViewHolder(binding.root)
}
