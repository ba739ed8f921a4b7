package com.callavia.android.mainactivity.repository

import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather

/**
 * This interface holds methods that provide weather data collection.
 */
interface WeatherRepository {
    /**
     * Hourly forecast for a zip code.
     */
    suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather>
    /**
     * Daily forecast for a zip code, one entry per day.
     */
    suspend fun getDailyWeather(zipcode: String): List<DailyWeather>
}
