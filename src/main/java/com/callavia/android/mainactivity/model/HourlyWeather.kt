package com.callavia.android.mainactivity.model

import java.util.Date

/**
 * One hour of the forecast; timestamp is in Unix seconds.
 */
data class HourlyWeather(
    val state: String,
    val timestamp: Long,
    val temperature: Int,
    val feelsLike: Int,
    val conditions: String,
    val precipChance: String,
    val humidity: String,
    val windSpeed: String,
    val uvIndex: String,
    val iconCode: String
) {
    /**
     * Seconds to milliseconds, for example 1_700_000_000 becomes 1_700_000_000_000.
     */
    val date: Date
        get() = Date(timestamp * 1000)
}
