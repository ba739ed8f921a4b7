/*
 * Lets the user pick between the digital feed and the e-edition as their reading experience, and
 * stores the choice in Prefs as soon as it is tapped. The OnboardingViewModel is shared with the
 * host activity: after a short delay the fragment asks it to show the save button, then listens
 * for that button's clicks. Every selection, whether initial or tapped, goes through setUI, which
 * persists the flag, swaps the two radio indicators and animates the preview gif. A save click
 * reports the stored preference to analytics and resets the click flag.
 */
package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.callavia.android.R
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.databinding.FragmentReadingExperienceBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReadingExperienceFragment : Fragment(R.layout.fragment_reading_experience) {

    private var isClicked = false
    private lateinit var binding: FragmentReadingExperienceBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentReadingExperienceBinding.bind(view)
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        // Draws the stored choice on entry; this also rewrites the same value to Prefs and plays
        // the gif swap once.
        setUI(Prefs.isEEdition())

        // The icon, title and description of each option share one behaviour, so tapping any of
        // them selects that option.
        binding.ivDigital.setOnClickListener(ClickListener(false))
        binding.tvDigital.setOnClickListener(ClickListener(false))
        binding.tvDigitalDescription.setOnClickListener(ClickListener(false))

        binding.ivEEdition.setOnClickListener(ClickListener(true))
        binding.tvEEdition.setOnClickListener(ClickListener(true))
        binding.tvEEditionDescription.setOnClickListener(ClickListener(true))

        // Remote config text replaces the layout's default only when it is non-empty.
        if (NavigationConfig.readerExperienceTitle1.isNotEmpty()) {
            binding.tvDigital.text = NavigationConfig.readerExperienceTitle1
        }
        if (NavigationConfig.readerExperienceDescription1.isNotEmpty()) {
            binding.tvDigitalDescription.text = NavigationConfig.readerExperienceDescription1
        }
        if (NavigationConfig.readerExperienceTitle2.isNotEmpty()) {
            binding.tvEEdition.text = NavigationConfig.readerExperienceTitle2
        }
        if (NavigationConfig.readerExperienceDescription2.isNotEmpty()) {
            binding.tvEEditionDescription.text = NavigationConfig.readerExperienceDescription2
        }

        // The same screen is reported under a different name when it is opened outside onboarding.
        AnalyticsCollector.sendScreenEvent(if (!viewModel.isOnboarding()) "Reading Experience" else "Onboarding (Reading Experience)")

        // After 300 ms the save button is shown, and only then does the fragment start observing
        // its clicks.
        lifecycleScope.launch {
            delay(300)
            viewModel.showSaveButton.postValue(true)
            viewModel.saveButtonClicked.observe(viewLifecycleOwner, {
                if (it) {
                    val bundle = Bundle()
                    // The value is read from Prefs, which setUI updates on every tap, so the last
                    // choice is reported.
                    bundle.putString("preference", if (Prefs.isEEdition()) "eedition" else "feed")
                    AnalyticsCollector.sendFirebaseEvent("reading_preference", bundle)
                    // Resetting the flag to false means this observer, which ignores false,
                    // reports each click once.
                    viewModel.saveButtonClicked.postValue(false)
                }
            })
        }
    }

    /**
     * An inner class, so it can call setUI; each instance is bound to one option.
     */
    private inner class ClickListener(private val isEEdition: Boolean) : View.OnClickListener {
        override fun onClick(view: View) {
            isClicked = true
            setUI(isEEdition)
        }
    }

    /**
     * Persists first, so Prefs always matches the indicator that is drawn.
     */
    private fun setUI(isEEdition: Boolean) {
        Prefs.setEEdition(isEEdition)

        // The two indicators always take opposite drawables, so exactly one option appears
        // selected.
        binding.ivEEdition.setImageResource(
            if (isEEdition) R.drawable.circle_selected else R.drawable.circle_not_selected
        )
        binding.ivDigital.setImageResource(
            if (!isEEdition) R.drawable.circle_selected else R.drawable.circle_not_selected
        )

        val slideDown = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down)
        binding.ivGif.startAnimation(slideDown)

        // Swap the preview gif once the slide-down animation has run, then slide it back in; a
        // screen left before then drops the swap with its view.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(300)
            Glide.with(requireContext())
                .load(if (isEEdition) R.drawable.eedition_gif else R.drawable.digital_gif)
                .into(binding.ivGif)
            val slideUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up)
            binding.ivGif.startAnimation(slideUp)
        }
    }
}
