/*
 * Robolectric tests of the weather blocks and the live video block, bound by hand into a column of
 * a started activity against the stub forecast. Setup starts the app and asks the activity's
 * `MainViewModel` to load the weather, so every holder bound later reads the same view model data.
 * The tests check the forecast shown for the configured zip code and the change of zip code from
 * the custom block. They also check one observer per LiveData after rebinding, the glimpse date
 * under a German locale, refusal of a short zip code, icon mapping, and the repository's errors
 * for zip codes without a forecast. `@After` clears the stored zip code so a code saved by one
 * test does not carry into the next.
 */
package com.callavia.android.feed

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.blockColumn
import com.callavia.android.observers
import com.callavia.android.databinding.BlockLiveVideoBinding
import com.callavia.android.databinding.BlockWeatherCurrentBinding
import com.callavia.android.databinding.BlockWeatherCustomBinding
import com.callavia.android.databinding.BlockWeatherGlimpseBinding
import com.callavia.android.databinding.BlockWeatherHourlyBinding
import com.callavia.android.databinding.BlockWeatherWeekBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.viewholders.LiveVideoViewHolder
import com.callavia.android.feed.viewholders.WeatherCurrentViewHolder
import com.callavia.android.feed.viewholders.WeatherCustomViewHolder
import com.callavia.android.feed.viewholders.WeatherGlimpseViewHolder
import com.callavia.android.feed.viewholders.WeatherHourlyViewHolder
import com.callavia.android.feed.viewholders.WeatherWeekViewHolder
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.utilities.WeatherUtil
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The home config's weather blocks, bound in a screen of the app, against the stub forecast. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class WeatherBlocksTest {
    /**
     * Taken from the column's context, so holders, dialogs and the view model all belong to the
     * same activity.
     */
    private lateinit var host: BaseActivity
    /**
     * Each block's root is added here so its views are attached while the looper runs.
     */
    private lateinit var column: LinearLayout

    @Before
    fun loadConfig() {
        startApp()
        column = blockColumn()
        // The cast holds because `blockColumn` is expected to place the column in a
        // `BaseActivity`.
        host = column.context as BaseActivity
        // The feed asks for the forecast of the configured zip code when it holds a weather block.
        ViewModelProvider(host)[MainViewModel::class.java].loadWeatherIfNeeded(AppConfig.assetFeed, false)
    }

    @After
    fun forgetZipcode() = Prefs.setZipcode("")

    /**
     * The config's own block of that style; `first` throws if the config has none.
     */
    private fun block(style: String): Block = AppConfig.assetFeed.first { it.style == style }

    /**
     * Returns the same view after attaching it, so calls can be chained.
     */
    private fun <T : View> show(root: T): T = root.also { column.addView(it) }

    /** How many observers [data] holds. */
    @Test
    fun weatherBlocksShowTheForecastForTheZipCodeAndTheCustomBlockChangesIt() {
        // The configured zip code the initial forecast is requested for.
        assertEquals("55401", AppConfig.zipcode)
        val current = WeatherCurrentViewHolder(BlockWeatherCurrentBinding.inflate(host.layoutInflater, column, false))
        val hourly = WeatherHourlyViewHolder(BlockWeatherHourlyBinding.inflate(host.layoutInflater, column, false))
        val week = WeatherWeekViewHolder(BlockWeatherWeekBinding.inflate(host.layoutInflater, column, false))
        val glimpse = WeatherGlimpseViewHolder(BlockWeatherGlimpseBinding.inflate(host.layoutInflater, column, false))
        val custom = WeatherCustomViewHolder(BlockWeatherCustomBinding.inflate(host.layoutInflater, column, false))
        // Roots are attached before binding, so the bound views are in the activity's hierarchy.
        listOf(current.binding.root, hourly.binding.root, week.binding.root, glimpse.binding.root, custom.binding.root).forEach { show(it) }
        current.bindViewHolder(block("weather_current"))
        hourly.bindViewHolder(block("weather_hourly"))
        week.bindViewHolder(block("weather_week"))
        glimpse.bindViewHolder(block("weather_glimpse"))
        custom.bindViewHolder(block("weather_custom"))

        // The location and temperature arrive asynchronously, so the test waits for both before
        // checking formats.
        settleUntil { current.binding.tvLocation.text == "Minneapolis, MN" && current.binding.tvTemperature.text.isNotEmpty() }
        // A whole number, optionally negative, followed by a degree sign, e.g. "-3°".
        assertTrue(current.binding.tvTemperature.text.matches(Regex("-?\\d+°")))
        assertTrue(current.binding.tvHiLo.text.matches(Regex("H:-?\\d+° L:-?\\d+°")))
        // The icon is drawn as a glyph of the weather icon typeface.
        assertEquals(WeatherUtil.getWeatherIconTypeface(host), current.binding.tvWeatherIcon.typeface)
        // The custom block's field starts with the zip code in use.
        assertEquals("55401", custom.binding.etZipcode.text.toString())

        // Week: seven days from today; hourly: 48 hours, and Tomorrow jumps to the next day's first hour.
        assertEquals("Next 7 days", week.binding.tvDays.text.toString())
        // Also waits for a laid-out child, since `getChildAt(0)` would be null before layout.
        settleUntil { week.binding.rvWeatherDays.adapter?.itemCount == 7 && week.binding.rvWeatherDays.childCount > 0 }
        assertEquals("Today", week.binding.rvWeatherDays.getChildAt(0).findViewById<TextView>(R.id.tvDate).text.toString())
        // 48 hourly entries.
        assertEquals(48, hourly.binding.rvWeatherHours.adapter!!.itemCount)
        assertEquals("Today", hourly.binding.tvDateLabel.text.toString())
        // After the click the label changes from "Today" to "Tomorrow".
        hourly.binding.tvTomorrow.performClick()
        assertEquals("Tomorrow", hourly.binding.tvDateLabel.text.toString())
        // Glimpse: the day's summary and the block's first story, with how long ago it was published.
        assertEquals("Minneapolis, MN", glimpse.binding.tvLocation.text.toString())
        // The glimpse's story is the block's first asset.
        assertEquals(block("weather_glimpse").assets[0].title, glimpse.binding.tvStoryHeader.text.toString())
        assertTrue(glimpse.binding.tvTimeAgo.text.matches(Regex("\\d+ (minutes|hours|days) ago")))

        // A typed zip code is saved and its forecast replaces the other in every block.
        custom.binding.etZipcode.setText("62701")
        // The five-character code passes the block's check and is sent.
        custom.binding.bUpdate.performClick()
        settleUntil { current.binding.tvLocation.text == "Springfield, IL" }
        // The typed code is stored as the user's zip code.
        assertEquals("62701", Prefs.getZipcode())
        // The week block follows the same new forecast.
        settleUntil { week.binding.tvLocation.text == "Springfield, IL" }
    }

    @Test
    fun blocksBoundAgainKeepOneObserverEachAndTheGlimpseReadsItsStoryDateInAnyLanguage() {
        // The host's existing view model, whose LiveData the holders observe.
        val vm = ViewModelProvider(host)[MainViewModel::class.java]
        val current = WeatherCurrentViewHolder(BlockWeatherCurrentBinding.inflate(host.layoutInflater, column, false))
        val hourly = WeatherHourlyViewHolder(BlockWeatherHourlyBinding.inflate(host.layoutInflater, column, false))
        val week = WeatherWeekViewHolder(BlockWeatherWeekBinding.inflate(host.layoutInflater, column, false))
        val glimpse = WeatherGlimpseViewHolder(BlockWeatherGlimpseBinding.inflate(host.layoutInflater, column, false))
        val custom = WeatherCustomViewHolder(BlockWeatherCustomBinding.inflate(host.layoutInflater, column, false))
        // The live video holder is included because it observes `showLiveVideo` on the same view
        // model.
        val live = LiveVideoViewHolder(BlockLiveVideoBinding.inflate(host.layoutInflater, column, false))
        listOf(current.binding.root, hourly.binding.root, week.binding.root, glimpse.binding.root, custom.binding.root, live.binding.root).forEach { show(it) }
        // Binds all six holders; run twice to show a rebind does not pile up observers.
        val bindAll = {
            current.bindViewHolder(block("weather_current"))
            hourly.bindViewHolder(block("weather_hourly"))
            week.bindViewHolder(block("weather_week"))
            glimpse.bindViewHolder(block("weather_glimpse"))
            custom.bindViewHolder(block("weather_custom"))
            live.bindViewHolder(Block(style = "live_video"))
        }
        // Observer counts for the four LiveData the holders watch, in a fixed order.
        val counts = { listOf(vm.getHourlyWeather(), vm.getDailyWeather(), vm.getZipcode(), vm.showLiveVideo).map { it.observers() } }
        // Bound first on a device set to German: the story's English date still reads.
        val english = Locale.getDefault().also { Locale.setDefault(Locale.GERMANY) }
        // `finally` restores the locale even if binding throws, so later code and tests do not run
        // under German.
        val ago = try {
            bindAll()
            glimpse.binding.tvTimeAgo.text.toString()
        } finally {
            Locale.setDefault(english)
        }
        // Counts after one bind, as the baseline.
        val once = counts()
        bindAll()
        // Appending `true` on one side and the text check on the other makes one assertion cover
        // both: for a baseline [a, b, c, d], the second bind must leave [a, b, c, d], and the time
        // text must match.
        assertEquals(once + true, counts() + ago.matches(Regex("\\d+ (minutes|hours|days) ago")))
    }

    @Test
    fun aZipCodeNotFiveCharactersLongIsRefusedWithItsMessage() {
        val custom = WeatherCustomViewHolder(BlockWeatherCustomBinding.inflate(host.layoutInflater, column, false))
        show(custom.binding.root)
        custom.bindViewHolder(block("weather_custom"))
        // Four characters fail the block's length check.
        custom.binding.etZipcode.setText("5540")
        custom.binding.bUpdate.performClick()
        // The message dialog is shown under the "dialog" tag; the wait lasts until its view
        // exists.
        settleUntil { (host.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?)?.view != null }
        val dialog = host.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
        assertEquals(host.getString(R.string.invalid_zipcode), dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
        // Nothing is saved: the stored zip code is still empty.
        assertEquals("", Prefs.getZipcode())
    }

    @Test
    fun iconCodesMapToGlyphsAndTheServiceRefusesZipCodesItHasNoForecastFor() {
        assertEquals(host.getString(R.string.wi_day_sunny), WeatherUtil.getIcon("clear", host))
        assertEquals(host.getString(R.string.wi_rain), WeatherUtil.getIcon("rain", host))
        // A code with no mapping shown here, such as "tornado", gets the not-available glyph.
        assertEquals(host.getString(R.string.wi_na), WeatherUtil.getIcon("tornado", host))

        // Five characters pass the block's check; the service answers an error, which the repository throws.
        val repository = WeatherRepositoryImpl(Volley.newRequestQueue(host))
        // Each zip code is paired with the status the stub is expected to answer.
        for ((zip, status) in listOf("00000" to 404, "abcde" to 400)) {
            // `runCatching` turns the thrown error into a `Result`, so the deferred completes
            // rather than fails.
            val answer = GlobalScope.async(Dispatchers.IO) { runCatching { repository.getDailyWeather(zip) } }
            // Waits, rather than blocking the main thread, until the call has finished.
            settleUntil { answer.isCompleted }
            // The cast fails if the call succeeded, since `exceptionOrNull` then returns null.
            val error = answer.getCompleted().exceptionOrNull() as VolleyError
            // The error carries the HTTP status the stub returned: 404 for "00000" and 400 for
            // "abcde".
            assertEquals(status, error.networkResponse.statusCode)
        }
    }
}
