package com.callavia.android.user.ui

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentUpdateSubscriptionBinding
import com.callavia.android.user.FROM_PAYWALL
import com.callavia.android.user.RULE_JSON
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.google.gson.JsonParser

/**
 * The "nag" rule's prompt over content the reader may still see: the rule's offer title and
 * message, an upgrade button into the subscribe flow, and a close button.
 */
class UpgradeSubscriptionFragment : Fragment(R.layout.fragment_update_subscription) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentUpdateSubscriptionBinding.bind(view)
        val ruleJson = requireArguments().getString(RULE_JSON).orEmpty()
        val assetId = requireArguments().getString(ASSET_ID).orEmpty()
        try {
            val offer = JsonParser.parseString(ruleJson).asJsonObject.getJsonObject("offer_config")
            binding.tvTitle.text = Html.fromHtml(offer.getString("title"), Html.FROM_HTML_MODE_COMPACT)
            binding.tvDescription.text = Html.fromHtml(offer.getString("message"), Html.FROM_HTML_MODE_COMPACT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CustomizationConfig.setSelectedColors(binding.bSubscribe)
        binding.bSubscribe.setOnClickListener {
            AnalyticsCollector.sendFirebaseEvent("upgrade_click", Bundle().apply { putString("asset_uuid", assetId) })
            launchSubscribeFlow(requireContext(), FROM_PAYWALL, ruleJson)
        }
        binding.ivClose.setOnClickListener {
            requireActivity().findViewById<View>(R.id.clRestricted)?.visibility = View.GONE
        }
    }

    companion object {
        private const val ASSET_ID = "asset_id"

        fun newInstance(ruleJson: String, assetId: String): Fragment = UpgradeSubscriptionFragment().apply {
            arguments = Bundle().apply {
                putString(RULE_JSON, ruleJson)
                putString(ASSET_ID, assetId)
            }
        }
    }
}
