/*
 * Shows an hourly weather block: a horizontal list of hours from MainViewModel's hourly stream,
 * above a header with the selected hour's conditions, temperature, date and details, plus the
 * matching day's high/low and description from the daily stream. Binding styles the views, builds
 * a fresh adapter, wires the Today/Tomorrow, scroll and arrow handlers, then registers observers
 * through the activity. Hourly updates store the list, select its first entry and give the adapter
 * a callback into setHour. Daily updates store today and tomorrow and redraw the current
 * selection. "Today" is judged against the first hourly entry, so the list must be stored before
 * setHour, isToday or the scroll handler run.
 */
package com.callavia.android.feed.viewholders

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockWeatherHourlyBinding
import com.callavia.android.feed.adapter.HourlyWeatherAdapter
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WeatherHourlyViewHolder(val binding: BlockWeatherHourlyBinding) : RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {
    private lateinit var adapter: HourlyWeatherAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Replaced whole on each hourly update; isToday reads its first entry as the reference day.
     */
    private var hourlyWeatherList: List<HourlyWeather> = mutableListOf()

    /**
     * First and second entries of the daily list. They stay null until daily data brings that many
     * entries, and a shorter later list leaves the older value in place.
     */
    private var weatherToday: DailyWeather? = null
    private var weatherTomorrow: DailyWeather? = null
    /**
     * Last hour passed to setHour, so updateWeather can redraw the header when daily data arrives
     * after hourly data.
     */
    private var currentSelection: HourlyWeather? = null
    /**
     * bindViewHolder neither resets this nor calls setExpanded, so the panel's state carries over
     * from earlier binds.
     */
    private var isExpanded = false
    private var hourlyObserver: Observer<List<HourlyWeather>>? = null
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
        ImageViewCompat.setImageTintList(binding.ivLocation, ColorStateList.valueOf(block.textColorNoCustomization))

        binding.tvDateLabel.setTextColor(block.textColorNoCustomization)
        binding.tvDate.setTextColor(block.textColorNoCustomization)
        binding.tvTemperature.setTextColor(block.textColorNoCustomization)
        binding.tvDegrees.setTextColor(block.textColorNoCustomization)
        binding.tvConditions.setTextColor(block.textColorNoCustomization)
        binding.tvHighLowTemp.setTextColor(block.textColorNoCustomization)
        binding.tvToday.setTextColor(block.textColorNoCustomization)
        binding.tvTomorrow.setTextColor(block.textColorNoCustomization)
        binding.tvDescription.setTextColor(block.textColorNoCustomization)
        binding.tvReadMore.setTextColor(block.textColorNoCustomization)
        ImageViewCompat.setImageTintList(binding.ivArrow, ColorStateList.valueOf(block.getArrowColor()))

        // The details panel has its own background and text colours, and the vCenter divider takes
        // the details text colour as its fill.
        binding.clExpand.setBackgroundColor(block.bgDetailsColor)
        binding.vCenter.setBackgroundColor(block.textDetailsColor)
        binding.tvFeelsLike.setTextColor(block.textDetailsColor)
        binding.tvLabelFeelsLike.setTextColor(block.textDetailsColor)
        binding.tvFeelsLikeDegrees.setTextColor(block.textDetailsColor)
        binding.tvHumidity.setTextColor(block.textDetailsColor)
        binding.tvLabelHumidity.setTextColor(block.textDetailsColor)
        binding.tvWindGust.setTextColor(block.textDetailsColor)
        binding.tvLabelWindGust.setTextColor(block.textDetailsColor)
        binding.tvUvIndex.setTextColor(block.textDetailsColor)
        binding.tvLabelUvIndex.setTextColor(block.textDetailsColor)

        // A new adapter and layout manager are made on each bind, and the scroll listener below
        // takes the place of the earlier one.
        adapter = HourlyWeatherAdapter()
        layoutManager = LinearLayoutManager(binding.clMain.context, LinearLayoutManager.HORIZONTAL, false)

        binding.rvWeatherHours.layoutManager = layoutManager
        binding.rvWeatherHours.adapter = adapter

        // Removes every scroll listener on this RecyclerView, not only the one this holder added.
        binding.rvWeatherHours.clearOnScrollListeners()
        binding.rvWeatherHours.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Acts only once scrolling stops and checks the first visible hour. For example,
                // if the list starts at 22:00 and the user scrolls until the 01:00 entry is first,
                // that entry's day differs from the first entry's day, so Tomorrow turns bold.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val hourly = hourlyWeatherList[layoutManager.findFirstVisibleItemPosition()]
                    if (isToday(hourly)) {
                        binding.tvToday.setTypeface(null, Typeface.BOLD)
                        binding.tvTomorrow.setTypeface(null, Typeface.NORMAL)
                    } else {
                        binding.tvToday.setTypeface(null, Typeface.NORMAL)
                        binding.tvTomorrow.setTypeface(null, Typeface.BOLD)
                    }
                }
            }
        })

        // Selects and scrolls to the first hour. Nothing happens while the list is empty.
        binding.tvToday.setOnClickListener {
            if (hourlyWeatherList.isNotEmpty()) {
                adapter.selectPosition(hourlyWeatherList[0])
                binding.rvWeatherHours.smoothScrollToPosition(0)
            }
        }

        // Jumps to the first hour that falls on a different day. If every hour is on the first
        // entry's day, the result is null and the tap does nothing.
        binding.tvTomorrow.setOnClickListener {
            val tomorrow = getTomorrowWeather()
            if (tomorrow != null) {
                adapter.selectPosition(tomorrow)
                binding.rvWeatherHours.smoothScrollToPosition(hourlyWeatherList.indexOf(tomorrow))
            }
        }

        binding.ivArrow.setOnClickListener {
            setExpanded(!isExpanded)
        }

        val activity = itemView.activity()
        val vm = ViewModelProvider(activity).get(MainViewModel::class.java)
        // The observers are tied to the activity's lifecycle, not to this holder; each bind
        // replaces this holder's earlier ones.
        hourlyObserver = vm.getHourlyWeather().observeInPlaceOf(hourlyObserver, activity) {
            // The list is assigned before setHour because setHour calls isToday, which reads
            // hourlyWeatherList[0].
            hourlyWeatherList = it
            if (it.isNotEmpty()) {
                setHour(it[0])
            }

            // The lambda passes the hour it is given to setHour, so the header follows the
            // adapter's selection.
            adapter.setItems(it, block) {
                setHour(it)
            }
        }

        dailyObserver = vm.getDailyWeather().observeInPlaceOf(dailyObserver, activity) {
            if (it.isNotEmpty()) {
                val item = it[0]
                // Formatted as "city, state" from the first day. An empty list leaves the earlier
                // text.
                binding.tvLocation.text = String.format("%s, %s", item.city, item.state)
            }

            if (it.isNotEmpty()) weatherToday = it[0]
            if (it.size > 1) weatherTomorrow = it[1]
            // Redraws the current hour so the high/low and description show up even when hourly
            // data came first.
            updateWeather()
        }

    }

    /**
     * Records the selection, then fills the header. "EEE, MMMM d" uses the default locale, e.g.
     * "Tue, March 5" in US English. Any hour not on the first entry's day gets the Tomorrow label
     * and tomorrow's figures, even if it falls two days later. When the matching daily value is
     * null, the high/low and description keep their previous text.
     */
    private fun setHour(hourlyWeather: HourlyWeather) {
        currentSelection = hourlyWeather

        binding.tvConditions.text = hourlyWeather.conditions
        binding.tvTemperature.text = hourlyWeather.temperature.toString()

        val sdf = SimpleDateFormat("EEE, MMMM d", Locale.getDefault())
        binding.tvDate.text = sdf.format(hourlyWeather.date)
        binding.tvFeelsLike.text = hourlyWeather.feelsLike.toString()
        binding.tvHumidity.text = String.format("%s%%", hourlyWeather.humidity)
        binding.tvWindGust.text = String.format("%smph", hourlyWeather.windSpeed)
        binding.tvUvIndex.text = hourlyWeather.uvIndex

        if (isToday(hourlyWeather)) {
            binding.tvDateLabel.setText(R.string.today)
            if (weatherToday != null) {
                binding.tvHighLowTemp.text = String.format(Locale.getDefault(), "H:%d L:%d", weatherToday!!.highTemp, weatherToday!!.lowTemp)
                binding.tvDescription.text = weatherToday!!.description
            }
        } else {
            binding.tvDateLabel.setText(R.string.tomorrow)
            if (weatherTomorrow != null) {
                binding.tvHighLowTemp.text = String.format(Locale.getDefault(), "H:%d L:%d", weatherTomorrow!!.highTemp, weatherTomorrow!!.lowTemp)
                binding.tvDescription.text = weatherTomorrow!!.description
            }
        }
    }

    // Compares the day of year with the first entry of the hourly list
    fun isToday(weather: HourlyWeather): Boolean {
        val firstHour = hourlyWeatherList[0]
        val firstHourCal = Calendar.getInstance()
        firstHourCal.setTime(firstHour.date)

        val calendar = Calendar.getInstance()
        calendar.setTime(weather.date)

        return (firstHourCal.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR))
    }

    /**
     * Linear scan that returns the first hour isToday rejects, or null.
     */
    private fun getTomorrowWeather(): HourlyWeather? {
        for (weather in hourlyWeatherList) {
            if (!isToday(weather)) {
                return weather
            }
        }

        return null
    }

    /**
     * Expanded shows the details panel, hides the read-more text, turns the arrow 180 degrees and
     * allows up to 10 description lines. Collapsed reverses each step and limits the description
     * to 1 line.
     */
    private fun setExpanded(expanded: Boolean) {
        isExpanded = expanded
        if (expanded) {
            binding.clExpand.visibility = VISIBLE
            binding.tvReadMore.visibility = GONE
            binding.ivArrow.setRotation(180f)
            binding.tvDescription.maxLines = 10
        } else {
            binding.clExpand.visibility = GONE
            binding.tvReadMore.visibility = VISIBLE
            binding.ivArrow.setRotation(0f)
            binding.tvDescription.maxLines = 1
        }
    }

    /**
     * Does nothing until an hourly update has called setHour at least once.
     */
    private fun updateWeather() {
        if (currentSelection != null) {
            setHour(currentSelection!!)
        }
    }

}
