/*
 * Runs a weather settings screen. The user either types a zipcode or turns on a switch to use the
 * device location, and the screen shows the first daily and first hourly forecast entries from the
 * activity-scoped MainViewModel. When the view is created, the fragment binds the layout, prefills
 * the field from AppConfig and applies CustomizationConfig colors. It then registers LiveData
 * observers tied to the view lifecycle, so updates stop once the view is destroyed. The Update
 * button either asks the view model for a location update or checks the typed zipcode, saves it
 * through Prefs and requests weather for it.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentManageWeatherBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard

class ManageWeatherFragment: Fragment(R.layout.fragment_manage_weather) {

    private lateinit var binding: FragmentManageWeatherBinding
    private lateinit var mainViewModel: MainViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentManageWeatherBinding.bind(view)

        // Scoping to requireActivity gives this fragment the same MainViewModel instance as its
        // activity, so zipcode and weather data loaded from elsewhere in that activity also appear
        // here.
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        binding.etZipcode.setText(AppConfig.zipcode)

        CustomizationConfig.setSecondaryColor(binding.swLocation)

        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        CustomizationConfig.setSelectedColors(binding.bUpdate)

        arrayOf(
            binding.tvHeaderDescription,
            binding.tvUseCurrentLocation,
            binding.tvDescription,
            binding.tvConditions,
            binding.tvFeelsLike,
            binding.tvCurrentTemp,
            binding.tvSunset,
            binding.tvSunrise,
            binding.tvHighLowTemp,
            binding.tvCity,
            binding.etZipcode
        ).forEach {
            it.setTextColor(CustomizationConfig.sectionTextColor)
        }

        binding.bUpdate.setOnClickListener {
            hideKeyboard(requireActivity())
            // With the switch on, the typed text is not read at all and nothing is saved to Prefs.
            if (binding.swLocation.isChecked) {
                mainViewModel.updateLocation()
            } else {
                loadWeather()
            }
        }

        // Empty emissions are ignored, so the field keeps whatever the user typed rather than
        // being cleared.
        mainViewModel.getZipcode().observe(viewLifecycleOwner) { newZipcode ->
            if (newZipcode.isNotEmpty()) {
                binding.etZipcode.setText(newZipcode)
            }
        }

        mainViewModel.getDailyWeather().observe(viewLifecycleOwner) { data ->
            if (data.isNotEmpty()) {
                // Only the first entry is shown. An empty list leaves the previous texts on
                // screen.
                val dailyWeather = data[0]
                // For example, city "Austin" and state "TX" display as "Austin,TX", with no space
                // after the comma.
                binding.tvCity.text = String.format("%s,%s", dailyWeather.city, dailyWeather.state)

                binding.tvHighLowTemp.text = String.format(
                    getString(R.string.high_low_temp_d_d),
                    dailyWeather.highTemp,
                    dailyWeather.lowTemp
                )
                binding.tvSunrise.text = String.format(
                    getString(R.string.sunrise_s),
                    dailyWeather.sunrise
                )
                binding.tvSunset.text = String.format(
                    getString(R.string.sunset_s),
                    dailyWeather.sunset
                )

                binding.tvDescription.text = dailyWeather.description
            }
        }

        mainViewModel.getHourlyWeather().observe(viewLifecycleOwner) { data ->
            if (data.isNotEmpty()) {
                val hourlyWeather = data[0]
                binding.tvCurrentTemp.text = String.format(
                    getString(R.string.current_temp_d),
                    hourlyWeather.temperature
                )
                binding.tvFeelsLike.text = String.format(
                    getString(R.string.feels_like_d),
                    hourlyWeather.feelsLike
                )
                binding.tvConditions.text = String.format(
                    getString(R.string.current_conditions_s),
                    hourlyWeather.conditions
                )
            }
        }

        // Sent on every view creation, including when the view is rebuilt after returning from the
        // back stack.
        AnalyticsCollector.sendScreenEvent("Settings (Weather)")
    }

    private fun loadWeather() {
        val zipcode = binding.etZipcode.text.toString()
        // Only the length is checked. "12345" passes, while "1234" or "123456" shows the invalid
        // zipcode dialog, and nothing is saved or loaded.
        if (zipcode.length == 5) {
            // The zipcode is saved before the weather request is made.
            Prefs.setZipcode(zipcode)
            mainViewModel.loadWeather(zipcode)
        } else {
            DialogSimpleMessage.create(
                getString(R.string.invalid_zipcode),
                childFragmentManager
            )
        }
    }
}
