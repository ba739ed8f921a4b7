package com.callavia.android.mainactivity.model

/**
 * One day of the forecast. Chances, humidity, wind and UV are kept as the strings the service sends.
 */
data class DailyWeather(
    val city: String,
    val state: String,
    val dayName: String,
    val highTemp: Int,
    val lowTemp: Int,
    val description: String,
    val precipChance: String,
    val humidity: String,
    val windSpeed: String,
    val windDirection: String,
    val uvIndex: String,
    val sunrise: String,
    val sunset: String,
    val iconCode: String
)
