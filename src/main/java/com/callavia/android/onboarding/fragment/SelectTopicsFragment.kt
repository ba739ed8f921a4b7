/*
 * Introduces topic selection during onboarding and leads on to the topic list. Header,
 * description, cover image and button text come from NavigationConfig and replace the layout
 * defaults only when non-empty. The CTR title and subtitle are hidden when empty. The button
 * navigates through the activity-shared OnboardingViewModel rather than through a fragment
 * transaction. The screen event is sent from onResume.
 */
package com.callavia.android.onboarding.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.databinding.FragmentSelectTopicsBinding
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector

class SelectTopicsFragment : Fragment(R.layout.fragment_select_topics) {

    private lateinit var binding: FragmentSelectTopicsBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSelectTopicsBinding.bind(view)
        viewModel = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)

        if (NavigationConfig.topicsHeaderTitle.isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.topicsHeaderTitle
        }
        if (NavigationConfig.topicsHeaderDescription.isNotEmpty()) {
            binding.tvDescription.text = NavigationConfig.topicsHeaderDescription
        }
        if (NavigationConfig.topicsImageUrl.isNotEmpty()) {
            // The cover is fetched by URL with Picasso; an empty URL keeps whatever the layout
            // shows.
            Picasso.get().load(NavigationConfig.topicsImageUrl).into(binding.ivCover)
        }
        if (NavigationConfig.topicsButtonText.isNotEmpty()) {
            binding.bSign.text = NavigationConfig.topicsButtonText
        }
        // Tints the icon background with the configured button colour so it matches the styled
        // button.
        binding.ivIcon.setBackgroundTintList(ColorStateList.valueOf(CustomizationConfig.buttonColor))

        // Unlike the header fields, these lines are hidden rather than left with layout text when
        // config is empty.
        if (NavigationConfig.topicsCtrTitle.isNotEmpty()) {
            binding.tvCtrTitle.text = NavigationConfig.topicsCtrTitle
        } else {
            binding.tvCtrTitle.visibility = View.GONE
        }
        if (NavigationConfig.topicsCtrSubtitle.isNotEmpty()) {
            binding.tvCtrSubTitle.text = NavigationConfig.topicsCtrSubtitle
        } else {
            binding.tvCtrSubTitle.visibility = View.GONE
        }

        CustomizationConfig.setSelectedColors(binding.bSign)

        // Navigation is requested through the shared view model, so the host activity performs the
        // fragment switch.
        binding.bSign.setOnClickListener {
            viewModel.showFragment(OnboardingFragment.TOPIC_LIST_FRAGMENT)
        }
    }

    /**
     * Sent on every resume, so returning to this screen from the topic list counts as a new view.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsCollector.sendScreenEvent("Onboarding (Topics)")
    }
}
