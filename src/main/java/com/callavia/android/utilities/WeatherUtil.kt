package com.callavia.android.utilities

import android.content.Context
import android.graphics.Typeface
import com.callavia.android.R

/**
 * The weather icon font and the glyph (one of the wi_* strings) for a forecast's icon code.
 */
object WeatherUtil {
    private var typeface: Typeface? = null

    fun getWeatherIconTypeface(context: Context): Typeface =
        typeface ?: Typeface.createFromAsset(context.assets, "fonts/weathericons-regular-webfont.ttf").also { typeface = it }

    /** An unknown code gets the "not available" glyph. */
    fun getIcon(iconCode: String, context: Context): String = context.getString(
        when (iconCode) {
            "clear", "sunny" -> R.string.wi_day_sunny
            "clear_night" -> R.string.wi_night_clear
            "partly_cloudy" -> R.string.wi_day_cloudy
            "cloudy" -> R.string.wi_cloudy
            "fog" -> R.string.wi_fog
            "showers" -> R.string.wi_showers
            "rain" -> R.string.wi_rain
            "thunderstorm" -> R.string.wi_thunderstorm
            "snow" -> R.string.wi_snow
            "sleet" -> R.string.wi_sleet
            "wind" -> R.string.wi_strong_wind
            else -> R.string.wi_na
        }
    )
}
