/*
 * Runs an onboarding step that fills its texts and cover image from NavigationConfig, then turns a
 * button tap into a saved postal code. Tapping the button checks coarse location permission,
 * asking for it through the result launcher when it is missing. Once it is granted, saveLocation
 * reads the last known location, reverse-geocodes it and stores the postal code in Prefs. It then
 * tells the activity-scoped OnboardingViewModel to move to the reading step. The view model's
 * loading flag is raised before the location lookup and lowered on every outcome, and a failure
 * shows a message dialog instead of moving on.
 */
package com.callavia.android.onboarding.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentWeatherBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import java.util.Locale

class WeatherFragment : Fragment(R.layout.fragment_weather) {

    private lateinit var binding: FragmentWeatherBinding
    private lateinit var viewModel: OnboardingViewModel

    /**
     * The Activity Result API requires launchers to be registered before the fragment is started,
     * so this is a property initializer. A refusal does nothing, which leaves the user on this
     * screen with no message.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) saveLocation()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentWeatherBinding.bind(view)
        // The view model is scoped to the activity, so the loading flag and fragment switching are
        // shared with the host and the other onboarding steps.
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        // An empty config string keeps the text defined in the layout.
        if (NavigationConfig.weatherHeaderTitle.isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.weatherHeaderTitle
        }

        if (NavigationConfig.weatherHeaderDescription.isNotEmpty()) {
            binding.tvDescription.text = NavigationConfig.weatherHeaderDescription
        }

        if (NavigationConfig.weatherImageUrl.isNotEmpty()) {
            Picasso.get().load(NavigationConfig.weatherImageUrl).into(binding.ivCover)
        }

        if (NavigationConfig.weatherButtonText.isNotEmpty()) {
            binding.bSign.text = NavigationConfig.weatherButtonText
        }
        binding.ivIcon.backgroundTintList =
            ColorStateList.valueOf(CustomizationConfig.buttonColor)

        // Unlike the header texts, an empty value hides these labels instead of falling back to
        // layout text.
        if (NavigationConfig.weatherCtrTitle.isNotEmpty()) {
            binding.tvCtrTitle.text = NavigationConfig.weatherCtrTitle
        } else {
            binding.tvCtrTitle.visibility = View.GONE
        }

        if (NavigationConfig.weatherCtrSubtitle.isNotEmpty()) {
            binding.tvCtrSubTitle.text = NavigationConfig.weatherCtrSubtitle
        } else {
            binding.tvCtrSubTitle.visibility = View.GONE
        }

        CustomizationConfig.setSelectedColors(binding.bSign)
        binding.bSign.setOnClickListener {
            checkLocationPermission()
        }
    }

    private fun checkLocationPermission() {
        // Only coarse location is needed, because the lookup only has to be precise enough to
        // yield a postal code.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            saveLocation()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    private fun saveLocation() {
        // postValue can be called from any thread. The completion callback below lowers the flag
        // again on each of its branches.
        viewModel.isLoading().postValue(true)
        val fusedLocationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())
        // addOnCompleteListener fires for both success and failure, so the isSuccessful check
        // below handles both outcomes.
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val geocoder = Geocoder(requireContext(), Locale.getDefault())

                try {
                    // Asking for a single result means the list holds at most one address.
                    val addresses = geocoder.getFromLocation(
                        task.result.latitude,
                        task.result.longitude,
                        1
                    )

                    // With no address found, the stored zipcode is left unchanged, but the flow
                    // still goes on to the reading step.
                    if (addresses!!.isNotEmpty()) {
                        val address = addresses[0]
                        Prefs.setZipcode(address.postalCode)
                    }

                    viewModel.isLoading().postValue(false)

                    // Moving on happens only here, so any failure leaves the user on this step to
                    // try again.
                    viewModel.showFragment(OnboardingFragment.READING_FRAGMENT)
                } catch (e: Exception) {
                    // Geocoder failures, such as I/O errors, land here and keep the user on the
                    // current step.
                    DialogSimpleMessage.create(
                        getString(R.string.unable_to_get_location),
                        childFragmentManager
                    )
                    e.printStackTrace()
                    viewModel.isLoading().postValue(false)
                }
            } else {
                DialogSimpleMessage.create(
                    getString(R.string.unable_to_get_location),
                    childFragmentManager
                )
                viewModel.isLoading().postValue(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so returning to this screen logs another screen event.
        AnalyticsCollector.sendScreenEvent("Onboarding (Weather)")
    }
}
