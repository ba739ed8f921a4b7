/*
 * setItems swaps in the hours, the block whose colours are used and the callback. It also puts the
 * selection back on the first hour without reporting it. Each bind colours its cell by whether it
 * holds the selected position. selectPosition finds the hour by equality, rebinds the old and new
 * cells, then calls the callback.
 */
package com.callavia.android.feed.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemHourlyWeatherBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.WeatherUtil
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The strip of hours: each cell shows the hour, icon, temperature and chance of rain. One cell is
 * selected (the block's selected rectangle colours); a tap, or selectPosition, selects it and
 * reports the hour.
 */
class HourlyWeatherAdapter : RecyclerView.Adapter<HourlyWeatherAdapter.HourlyWeatherHolder>() {

    private val weatherList = ArrayList<HourlyWeather>()
    private var selectedPosition = 0
    /**
     * Read only in onBindViewHolder, which runs only after setItems has supplied both the items
     * and the block.
     */
    private lateinit var block: Block
    private var onSelected: (HourlyWeather) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HourlyWeatherHolder =
        HourlyWeatherHolder(ItemHourlyWeatherBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: HourlyWeatherHolder, position: Int) {
        val item = weatherList[position]
        val binding = holder.binding
        val selected = position == selectedPosition
        val textColor = if (selected) block.textColorRectangleSelected else block.textColorRectangleUnSelected
        binding.root.setBackgroundColor(if (selected) block.bgColorSelected else block.bgColorUnSelected)

        // "h a" gives the hour and the AM/PM marker, for example 3 PM.
        binding.tvHour.text = SimpleDateFormat("h a", Locale.getDefault()).format(item.date)
        binding.tvWeatherIcon.typeface = WeatherUtil.getWeatherIconTypeface(binding.root.context)
        binding.tvWeatherIcon.text = WeatherUtil.getIcon(item.iconCode, binding.root.context)
        binding.tvTemperature.text = String.format(Locale.getDefault(), "%d°", item.temperature)
        // %% is a literal percent sign, so a chance of 40 shows as 40%.
        binding.tvPrecipChance.text = String.format("%s%%", item.precipChance)
        listOf(binding.tvHour, binding.tvWeatherIcon, binding.tvTemperature, binding.tvPrecipChance).forEach { it.setTextColor(textColor) }

        holder.itemView.setOnClickListener {
            // The position is read at tap time, so it matches the cell's current place; indexOf
            // then returns the first equal hour.
            selectPosition(weatherList[holder.bindingAdapterPosition])
        }
    }

    override fun getItemCount(): Int = weatherList.size

    fun setItems(list: List<HourlyWeather>, block: Block, onSelected: (HourlyWeather) -> Unit) {
        weatherList.clear()
        weatherList.addAll(list)
        this.block = block
        this.onSelected = onSelected
        selectedPosition = 0
        notifyDataSetChanged()
    }

    /** Moves the selection to the given hour and reports it. */
    fun selectPosition(item: HourlyWeather) {
        val position = weatherList.indexOf(item)
        // An hour not in the list changes nothing and is not reported.
        if (position < 0) return
        val previous = selectedPosition
        selectedPosition = position
        // Tapping the selected hour again refreshes that cell twice and still reports it.
        notifyItemChanged(previous)
        notifyItemChanged(position)
        onSelected(item)
    }

    class HourlyWeatherHolder(val binding: ItemHourlyWeatherBinding) : RecyclerView.ViewHolder(binding.root)
}
