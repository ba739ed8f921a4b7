/*
 * Fetches hourly and daily weather forecasts for a ZIP code and turns Volley's callback style into
 * suspend functions. Each method builds a GET URI under baseUrl, adds a VolleyGetRequest to the
 * injected RequestQueue, and suspends until the response listener resumes it. The listener parses
 * the body as a JSON array into model objects and resumes with the list, or resumes with the
 * exception if parsing fails. The two methods share only the queue and base URL and keep no state
 * between calls.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.gson.JsonParser
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.parseDailyWeather
import com.callavia.android.utilities.network.parseHourlyWeather
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : WeatherRepository {

    private val baseUrl = "https://local-station.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> =
        suspendCoroutine { continuation ->
            val listener = Response.Listener<String> { response ->
                Log.d("hourlyWeather", response)
                try {
                    // asJsonArray throws when the top-level JSON is not an array, so a body such
                    // as "{}" ends up in the catch below and reaches the caller as an exception.
                    val jsonArray = JsonParser.parseString(response).asJsonArray
                    val hourlyWeatherList = parseHourlyWeather(jsonArray)
                    continuation.resume(hourlyWeatherList)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }

            // For zipcode "12345" this gives baseUrl +
            // "/weather/forecast?type=hourly&period=48&zipcode=12345". appendQueryParameter
            // encodes the ZIP value.
            val builtUri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
                .appendQueryParameter("type", "hourly")
                .appendQueryParameter("period", "48")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            // The request receives the same continuation as the listener, and a suspendCoroutine
            // continuation may be resumed only once.
            val request = VolleyGetRequest(builtUri, continuation, listener)
            requestQueue.add(request)
        }

    // Function to fetch daily weather
    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> =
        suspendCoroutine { continuation ->
            val listener = Response.Listener<String> { response ->
                Log.d("dailyWeather", response)
                try {
                    val jsonArray = JsonParser.parseString(response).asJsonArray
                    val dailyWeatherList = parseDailyWeather(jsonArray)
                    continuation.resume(dailyWeatherList)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }

            // Differs from the hourly URI by adding vendor=noaa and by asking for a period of 7
            // instead of 48.
            val builtUri = Uri.parse("$baseUrl/weather/forecast").buildUpon()
                .appendQueryParameter("vendor", "noaa")
                .appendQueryParameter("type", "daily")
                .appendQueryParameter("period", "7")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val request = VolleyGetRequest(builtUri, continuation, listener)
            requestQueue.add(request)
        }
}
