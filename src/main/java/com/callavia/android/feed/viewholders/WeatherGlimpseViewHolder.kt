/*
 * Renders a feed block that shows a weather card with a today/tomorrow toggle and a single story
 * below it. bindViewHolder applies the block's colours, wires the story as either a video or a
 * clickable thumbnail, and subscribes to the hourly and daily weather lists of the activity's
 * MainViewModel. Each emission stores its list in a field and calls updateWeather with the last
 * selected day, so fresh data keeps the user's choice. updateWeather takes the hourly entry from
 * todayWeather or tomorrowWeather and the daily entry from index 0 or 1, and rewrites only the
 * views whose entry exists.
 */
package com.callavia.android.feed.viewholders

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.BlockWeatherGlimpseBinding
import com.callavia.android.feed.adapter.OnBindViewHolderClickInterceptor
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.loadImageFromUrl
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.openAsset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WeatherGlimpseViewHolder(val binding: BlockWeatherGlimpseBinding) :
        RecyclerView.ViewHolder(binding.root),
        MainFeedViewHolder {
  /**
   * Remembers the selected day so that observer callbacks redraw the same tab; bindViewHolder
   * never resets it, so a reused holder starts on whichever tab was last chosen.
   */
  private var isTomorrow = false
  /**
   * Entries 0 and 1 of the daily list; a later, shorter list leaves the old value in place.
   */
  private var weatherToday: DailyWeather? = null
  private var weatherTomorrow: DailyWeather? = null
  /**
   * Entry 0 defines "today" for isToday, so the list is read as starting on the current day.
   */
  private var hourlyWeatherList: List<HourlyWeather> = ArrayList()
  private var hourlyObserver: Observer<List<HourlyWeather>>? = null
  private var dailyObserver: Observer<List<DailyWeather>>? = null

  override fun bindViewHolder(block: Block) {
    // Background, text and divider colours use the block's non-customized values, while the title
    // and the accent bar take theirs from CustomizationConfig.
    binding.clMain.setBackgroundColor(block.backgroundColorNoCustomization)
    if (block.title.isEmpty()) {
      binding.tvTitle.visibility = View.GONE
    } else {
      binding.tvTitle.text = block.title
      binding.tvTitle.setTextColor(CustomizationConfig.getBlockTitleColor())
      binding.tvTitle.visibility = View.VISIBLE
    }
    binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
    binding.vAccent.setBackgroundColor(CustomizationConfig.getAccentColor(block))
    binding.tvLocation.setTextColor(block.textColorNoCustomization)
    ImageViewCompat.setImageTintList(
            binding.ivLocation,
            ColorStateList.valueOf(block.textColorNoCustomization)
    )
    binding.tvDateLabel.setTextColor(block.textColorNoCustomization)
    binding.tvDate.setTextColor(block.textColorNoCustomization)
    binding.tvTemperature.setTextColor(block.textColorNoCustomization)
    binding.tvDegrees.setTextColor(block.textColorNoCustomization)
    binding.tvConditions.setTextColor(block.textColorNoCustomization)
    binding.tvHighLowTemp.setTextColor(block.textColorNoCustomization)
    binding.tvToday.setTextColor(block.textColorNoCustomization)
    binding.tvTomorrow.setTextColor(block.textColorNoCustomization)
    binding.divider.setBackgroundColor(block.textColorNoCustomization)
    binding.tvStoryLabel.setTextColor(block.textColorNoCustomization)
    binding.tvStoryHeader.setTextColor(block.textColorNoCustomization)
    binding.tvTimeAgo.setTextColor(block.textColorNoCustomization)
    binding.horDivider1.setBackgroundColor(block.textColorNoCustomization)
    binding.divider.setBackgroundColor(block.textColorNoCustomization)
    binding.horDivider2.setBackgroundColor(block.textColorNoCustomization)
    binding.horDivider3.setBackgroundColor(block.textColorNoCustomization)
    binding.horDivider4.setBackgroundColor(block.textColorNoCustomization)
    binding.horDivider5.setBackgroundColor(block.textColorNoCustomization)
    binding.tvSunrise.setTextColor(block.textColorNoCustomization)
    binding.tvSunset.setTextColor(block.textColorNoCustomization)
    binding.tvRain.setTextColor(block.textColorNoCustomization)
    binding.tvHumidity.setTextColor(block.textColorNoCustomization)
    binding.tvWind.setTextColor(block.textColorNoCustomization)
    binding.tvUvIndex.setTextColor(block.textColorNoCustomization)
    binding.tvSunriseLabel.setTextColor(block.textColorNoCustomization)
    binding.tvSunsetLabel.setTextColor(block.textColorNoCustomization)
    binding.tvHumidityLabel.setTextColor(block.textColorNoCustomization)
    binding.tvWindLabel.setTextColor(block.textColorNoCustomization)
    binding.tvRainLabel.setTextColor(block.textColorNoCustomization)
    binding.tvUvIndexLabel.setTextColor(block.textColorNoCustomization)
    val mainActivity = itemView.activity()
    // Built on the activity, so every holder shares one activity-scoped MainViewModel and its
    // weather data.
    val viewModel = ViewModelProvider(mainActivity)[MainViewModel::class.java]
    if (block.assets.isNotEmpty()) {
      val card = block.assets[0]
      binding.tvStoryHeader.text = card.title
      binding.tvTimeAgo.text = getTimeAgoText(itemView.context, card)
      // The thumbnail becomes INVISIBLE rather than GONE, so it still takes up layout space. The
      // header listener is cleared so that a listener from an earlier image bind of this reused
      // holder cannot open the old card.
      if (card.type == "video") {
        binding.videoView.visibility = View.VISIBLE
        binding.ivThumbnail.visibility = View.INVISIBLE
        binding.tvStoryHeader.setOnClickListener(null)
        binding.videoView.setData(
                card,
                OnBindViewHolderClickInterceptor(viewModel, card)
        )
      } else {
        binding.videoView.visibility = View.GONE
        binding.ivThumbnail.visibility = View.VISIBLE
        binding.ivThumbnail.loadImageFromUrl(card.imageUrl)
        binding.ivThumbnail.setOnClickListener {
          openAsset(itemView.context, card, block.style)
        }
        binding.tvStoryHeader.setOnClickListener {
          openAsset(itemView.context, card, block.style)
        }
      }
    }
    // Both the label and the icon of each tab select the same day.
    binding.tvToday.setOnClickListener { updateWeather(false) }
    binding.tvTomorrow.setOnClickListener { updateWeather(true) }
    binding.ivToday.setOnClickListener { updateWeather(false) }
    binding.ivTomorrow.setOnClickListener { updateWeather(true) }
    // Observers are tied to the activity's lifecycle; each bind replaces this holder's earlier
    // ones.
    hourlyObserver = viewModel.getHourlyWeather().observeInPlaceOf(hourlyObserver, mainActivity) { hourlyWeathers ->
      hourlyWeatherList = hourlyWeathers
      updateWeather(isTomorrow)
    }
    dailyObserver = viewModel.getDailyWeather().observeInPlaceOf(dailyObserver, mainActivity) { dailyWeathers ->
      if (dailyWeathers.isNotEmpty()) {
        val daily = dailyWeathers[0]
        binding.tvLocation.text = String.format("%s, %s", daily.city, daily.state)
      }
      if (dailyWeathers.isNotEmpty()) {
        weatherToday = dailyWeathers[0]
      }
      // With a one-entry list weatherTomorrow keeps its earlier value (null on the first
      // emission), and the tomorrow tab then shows no daily figures.
      if (dailyWeathers.size > 1) {
        weatherTomorrow = dailyWeathers[1]
      }
      updateWeather(isTomorrow)
    }
  }

  /**
   * The selected tab is marked twice, with bold text and a blue icon tint, and the other tab has
   * both cleared.
   */
  private fun updateWeather(isTomorrow: Boolean) {
    this.isTomorrow = isTomorrow
    val hourly: HourlyWeather?
    val daily: DailyWeather?
    if (isTomorrow) {
      hourly = tomorrowWeather
      daily = weatherTomorrow
      binding.tvToday.setTypeface(null, Typeface.NORMAL)
      binding.tvTomorrow.setTypeface(null, Typeface.BOLD)
      binding.tvDateLabel.setText(R.string.tomorrow)
      binding.ivTomorrow.imageTintList = ColorStateList.valueOf(Color.BLUE)
      binding.ivToday.imageTintList = null
    } else {
      hourly = todayWeather
      daily = weatherToday
      binding.tvToday.setTypeface(null, Typeface.BOLD)
      binding.tvTomorrow.setTypeface(null, Typeface.NORMAL)
      binding.tvDateLabel.setText(R.string.today)
      binding.ivTomorrow.imageTintList = null
      binding.ivToday.imageTintList = ColorStateList.valueOf(Color.BLUE)
    }
    // A null entry leaves date, conditions and temperature showing whatever was bound before.
    if (hourly != null) {
      // Weekday abbreviation, full month name and day of month, in the device locale.
      val dateFormat: DateFormat = SimpleDateFormat("EEE, MMMM d", Locale.getDefault())
      binding.tvDate.text = dateFormat.format(hourly.date)
      binding.tvConditions.text = hourly.conditions
      binding.tvTemperature.text = hourly.temperature.toString()
    }
    if (daily != null) {
      // For example, highTemp 78 and lowTemp 61 give "H:78 L:61".
      binding.tvHighLowTemp.text =
              String.format(Locale.getDefault(), "H:%d L:%d", daily.highTemp, daily.lowTemp)
      binding.tvSunrise.text = daily.sunrise
      binding.tvSunset.text = daily.sunset
      // "%%" writes a literal percent sign, so precipChance 40 shows "40%", and wind NW at 12
      // shows "NW 12mph".
      binding.tvRain.text = String.format("%s%%", daily.precipChance)
      binding.tvHumidity.text = String.format("%s%%", daily.humidity)
      binding.tvWind.text = String.format("%s %smph", daily.windDirection, daily.windSpeed)
      binding.tvUvIndex.text = daily.uvIndex
    }
  }

  // Same day of year as the first hourly entry
  private fun isToday(weather: HourlyWeather): Boolean {
    // Only called while iterating hourlyWeatherList, so index 0 exists here. Only DAY_OF_YEAR is
    // compared, and the year is ignored.
    val firstCal = Calendar.getInstance()
    firstCal.time = hourlyWeatherList[0].date
    val weatherCal = Calendar.getInstance()
    weatherCal.time = weather.date
    return firstCal.get(Calendar.DAY_OF_YEAR) == weatherCal.get(Calendar.DAY_OF_YEAR)
  }

  private val tomorrowWeather: HourlyWeather?
    get() {
      // Returns the first entry whose day differs from entry 0's, so a list that starts late in
      // the evening yields the first entry after midnight. If every entry falls on one day, the
      // result is null.
      for (weather in hourlyWeatherList) {
        if (!isToday(weather)) {
          return weather
        }
      }
      return null
    }

  private val todayWeather: HourlyWeather?
    get() = if (hourlyWeatherList.isEmpty()) null else hourlyWeatherList[0]

  private fun getTimeAgoText(context: Context, card: Card?): String {
    return try {
      val currentCal = Calendar.getInstance()
      currentCal.time = Date()

      val cardCal = Calendar.getInstance()
      // Expects RFC 822–style dates such as "Tue, 04 Mar 2025 14:30:00 GMT", whose English day and
      // month names parse in any device language.
      val inputFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
      // A missing pubDate becomes "", which SimpleDateFormat.parse rejects with a ParseException.
      // The catch below then returns an empty label.
      val pubDate = card?.pubDate ?: ""
      val cardDate = inputFormat.parse(pubDate) ?: Date()
      cardCal.time = cardDate
      // Integer division truncates at each step. For example, 3000 s gives 50 minutes, 9000 s
      // gives 150 minutes and so 2 hours, and 100000 s gives 27 hours and so 1 day. A pubDate in
      // the future gives a negative minute count and lands in the first branch.
      val diffSeconds = (currentCal.timeInMillis - cardCal.timeInMillis) / 1000
      val diffMinutes = diffSeconds / 60
      val diffHours = diffMinutes / 60
      if (diffMinutes < 60) {
        String.format(
                Locale.getDefault(),
                context.getString(R.string.minutes_ago),
                diffMinutes
        )
      } else if (diffHours < 24) {
        // The unit strings take the count as a format argument, formatted in the device locale.
        String.format(Locale.getDefault(), context.getString(R.string.hours_ago), diffHours)
      } else {
        val diffDays = diffHours / 24
        String.format(Locale.getDefault(), context.getString(R.string.days_ago), diffDays)
      }
    } catch (e: Exception) {
      // Any parse or format failure is logged and yields an empty string, so the bind goes on
      // without a time label.
      e.printStackTrace()
      ""
    }
  }
}
