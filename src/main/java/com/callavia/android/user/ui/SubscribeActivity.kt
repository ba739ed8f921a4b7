/*
 * Shows a subscription paywall. The header, disclaimer and optional collapsible details come from
 * configuration, and when the launching intent carries rule JSON, that offer's title and message
 * replace the header. onCreate registers observers on UserViewModel's LiveData and then calls
 * getAvailableSubscriptions. The resulting list goes to populateButtons, which shows a list or
 * grid of offers, or, for a user who already holds an in-app subscription, to setUpgradeView,
 * which presents the first offer as an upgrade. The subscribe button asks the view model to build
 * billing parameters, and the billingFlow observer hands them to the billing client. Error, login
 * and authentication events are each marked as handled after they are shown.
 */
package com.callavia.android.user.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActionbarBinding
import com.callavia.android.databinding.FragmentSubscribeBinding
import com.callavia.android.user.CALLED_FROM
import com.callavia.android.user.FROM_SUBSCRIPTION
import com.callavia.android.user.RULE_JSON
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.adapters.ProductAdapter
import com.callavia.android.user.adapters.ProductSquareAdapter
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.adjustColorAlpha
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.getSubscriptionLength
import com.callavia.android.utilities.isDeviceTablet
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseOffers
import dagger.hilt.android.AndroidEntryPoint
import io.noties.markwon.Markwon

@AndroidEntryPoint(AppCompatActivity::class)
class SubscribeActivity : Hilt_SubscribeActivity() {

    private lateinit var binding: FragmentSubscribeBinding
    private val viewModel: UserViewModel by viewModels()

    /**
     * Passed unchanged to getAvailableSubscriptions, and stays empty when the intent has no
     * CALLED_FROM extra.
     */
    private var calledFrom: String = ""
    /**
     * Holds offers parsed from the intent's rule JSON and is sent to the view model, while
     * populateButtons works on its own parameter of the same name.
     */
    private val offers = mutableListOf<Offer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FragmentSubscribeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra(CALLED_FROM))
            calledFrom = intent.getStringExtra(CALLED_FROM) ?: ""
        setupActionBar()

        // Header text precedence, lowest to highest: the formatted default string,
        // paywallDescription, subscriptionSubtitle, and then the offer's message, because each
        // later non-empty value overwrites tvHeaderDescription.
        var headerText = AppConfig.paywallDescription
        if (headerText.isEmpty()) {
            headerText = getString(R.string.subscribe_description)
            headerText = String.format(headerText, getString(R.string.app_name))
        }
        binding.tvHeaderDescription.text = headerText
        // Asterisks are escaped so Markwon shows them as literal characters rather than emphasis,
        // and LinkMovementMethod makes links in the rendered text respond to taps.
        binding.tvDisclaimer.text =
            Markwon.create(this).toMarkdown(NavigationConfig.subscriptionDisclaimer.replace("*", "\\*"))
        binding.tvDisclaimer.movementMethod = LinkMovementMethod()
        binding.tvDetailsTitle.setOnClickListener { toggleDetails() }
        binding.tvDetailsSubtitle.setOnClickListener { toggleDetails() }

        // The details block appears only for the square style with both texts present. The
        // subtitle's visibility is not set here, so it keeps its layout default until
        // toggleDetails flips it.
        if (NavigationConfig.isSubscriptionSquareStyle &&
            NavigationConfig.subscriptionDetailsTitle.isNotEmpty() &&
            NavigationConfig.subscriptionDetailsSubtitle.isNotEmpty()
        ) {
            binding.tvDetailsTitle.visibility = View.VISIBLE
            binding.ivChevronDetails.visibility = View.VISIBLE
            binding.tvDetailsTitle.text = Html.fromHtml(NavigationConfig.subscriptionDetailsTitle, Html.FROM_HTML_MODE_COMPACT)
            binding.tvDetailsSubtitle.text = NavigationConfig.subscriptionDetailsSubtitle.replace("- ", "&#9679; ")
        } else {
            binding.tvDetailsTitle.visibility = View.GONE
            binding.tvDetailsSubtitle.visibility = View.GONE
            binding.ivChevronDetails.visibility = View.GONE
        }

        CustomizationConfig.setSelectedColors(binding.bSubscribe)
        binding.bSubscribe.setOnClickListener {
            viewModel.launchBillingFlow()
        }
        // Picasso loads the image asynchronously, so ivTop keeps its layout content until the
        // download finishes.
        if (NavigationConfig.subscriptionImageUrl.isNotEmpty()) {
            Picasso.get().load(NavigationConfig.subscriptionImageUrl).into(binding.ivTop)
        }
        if (NavigationConfig.subscriptionTitle.isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.subscriptionTitle
        }
        if (NavigationConfig.subscriptionSubtitle.isNotEmpty()) {
            binding.tvHeaderDescription.text = NavigationConfig.subscriptionSubtitle
        }

        //Get the offer from the intent
        var offerId = ""
        var ruleName = ""
        // parseOffers runs before the field reads, so offers are kept even if the reads below
        // throw. A failure partway keeps header changes already made, and if reading "name" fails,
        // offerId also stays empty.
        if (intent.hasExtra(RULE_JSON)) {
            val ruleJson = intent.getStringExtra(RULE_JSON) ?: ""
            if (ruleJson.isNotEmpty()) {
                offers.addAll(ruleJson.parseOffers())
                try {
                    val jObject = JsonParser.parseString(ruleJson).asJsonObject
                    val offerTitle =
                        jObject.getJsonObject("offer_config").getString("title")
                    if (offerTitle.isNotEmpty()) {
                        binding.tvHeader.text = offerTitle
                    }
                    val offerDescription =
                        jObject.getJsonObject("offer_config").getString("message")
                    if (offerDescription.isNotEmpty()) {
                        binding.tvHeaderDescription.text = offerDescription
                    }
                    ruleName = jObject.getString("name")
                    offerId = jObject.getJsonObject("offer_config").getString("id")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Observers use this activity as their lifecycle owner, so updates reach the views only
        // while it is active.
        viewModel.isLoading.observe(this) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }
        // consumeError clears the message so the same dialog is not shown again when the observer
        // receives the stored value later.
        viewModel.showError.observe(this) {
            if (it != null) {
                DialogSimpleMessage.create(
                    it,
                    supportFragmentManager
                )
                viewModel.consumeError()
            }
        }
        // For example, a subscribed user with two offers sees the upgrade panel for the first one.
        // An empty list always goes to populateButtons, which hides the subscribe button.
        viewModel.availableSubscriptions.observe(this) {
            if (UserProfile.hasIAPSubscription()) {
                if (it.isNotEmpty()) {
                    setUpgradeView(it.first())
                } else {
                    populateButtons(it)
                }
            } else {
                populateButtons(it)
            }
        }
        // A null value means no flow is pending, and billingFlowStarted is called right after
        // launching so the same parameters are not launched twice.
        viewModel.billingFlow.observe(this) {
            it?.let {
                viewModel.billingClient.launchBillingFlow(this, it)
                viewModel.billingFlowStarted()
            }
        }
        // loginCompleted runs after every true value, whether or not the thank-you dialog was
        // shown, and that dialog closes this screen when dismissed.
        viewModel.userLoggedIn.observe(this) {
            if (it) {
                if (UserProfile.hasIAPSubscription()) {
                    DialogSimpleMessage.Builder()
                        .setMessage(getString(R.string.thank_you_for_purchase_again))
                        .setDismissListener {
                            finish()
                        }.show(supportFragmentManager)
                    PromptUtil.actionTriggered(6, this)
                }
                viewModel.loginCompleted()
            }
        }

        // The dialog cannot be cancelled, so the user has to confirm it. Confirming starts login
        // tagged FROM_SUBSCRIPTION and closes this screen.
        viewModel.authenticateFailed.observe(this) {
            if (it) {
                DialogSimpleMessage.Builder().setMessage(getString(R.string.complete_purchase))
                    .setYesListener {
                        launchLoginFlow(this, FROM_SUBSCRIPTION)
                        finish()
                    }.setCancellable(false)
                    .show(supportFragmentManager)
                viewModel.authenticateFailedProcessed()
            }
        }
        viewModel.getAvailableSubscriptions(calledFrom, offers, ruleName, offerId)
    }

    /**
     * Both the title and the subtitle call this, so tapping either one shows or hides the
     * subtitle.
     */
    private fun toggleDetails() {
        binding.tvDetailsSubtitle.visibility =
            if (binding.tvDetailsSubtitle.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }


    /**
     * Without a support action bar, nothing here runs, including the status bar color. The display
     * options are OR-ed so the existing flags stay set alongside the custom view.
     */
    private fun setupActionBar() {
        supportActionBar?.let { ab ->
            ab.setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            ab.setDisplayShowTitleEnabled(false)
            ab.setCustomView(R.layout.actionbar)
            ab.displayOptions = ab.displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM

            val actionbarView: ActionbarBinding = ActionbarBinding.bind(ab.customView)
            actionbarView.ivAction.visibility = View.GONE
            actionbarView.ivBackImgTop.visibility = View.VISIBLE
            actionbarView.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            actionbarView.ivBackImgTop.setOnClickListener { finish() }
            ProfileConfig.loadHeader(actionbarView.ivLogo)

            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    /**
     * An empty list installs an empty ProductAdapter, which clears rows from any earlier result
     * without changing the layout manager, and hides the subscribe button.
     */
    private fun populateButtons(offers: List<Offer>) {
        if (offers.isEmpty()) {
            binding.rvOffers.adapter = ProductAdapter(mutableListOf(), viewModel)
            binding.bSubscribe.visibility = View.GONE
        } else {
            if(NavigationConfig.isSubscriptionSquareStyle) {
                // A tablet gets a 3-column grid and a phone gets 2 columns.
                val columns = if (this.isDeviceTablet())3 else 2
                binding.rvOffers.layoutManager = GridLayoutManager(this, columns)
                binding.rvOffers.adapter = ProductSquareAdapter(offers, viewModel)
            } else {
                binding.rvOffers.layoutManager = LinearLayoutManager(this)
                binding.rvOffers.adapter = ProductAdapter(offers, viewModel)
            }
            binding.bSubscribe.visibility = View.VISIBLE
        }
    }

    /**
     * Swaps the offer list container for the upgrade panel and relabels the subscribe button,
     * which still calls launchBillingFlow.
     */
    private fun setUpgradeView(offer: Offer) {
        binding.clList.visibility = View.GONE
        binding.clUpgrade.visibility = View.VISIBLE
        binding.bSubscribe.visibility = View.VISIBLE
        binding.tvTitle.setTextColor(CustomizationConfig.buttonColor)
        binding.bSubscribe.text = getString(R.string.upgrade)
        // Each "- " in the description becomes an HTML bullet entity, and Html.fromHtml turns it
        // into a bullet character.
        binding.tvUpgradedPlan.text = Html.fromHtml(
            offer.description.replace("- ", "&#9679; "),
            Html.FROM_HTML_MODE_LEGACY
        )

        // Uses only the first pricing phase of the first offer detail. If any step in that chain
        // is null, tvPrice keeps its previous text.
        val phase =
            offer.productDetails?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        phase?.let {
            // For example, a formatted price of "€3.99" and a getSubscriptionLength result of
            // "month" produce "€3.99/month".
            binding.tvPrice.text = String.format("%s/%s", it.formattedPrice, it.getSubscriptionLength())
        }
        binding.tvPrice.setTextColor(CustomizationConfig.buttonColor)
        // The corner radius is 8dp converted to pixels. The fill is buttonColor passed through
        // adjustColorAlpha(0.1f), and the outline is a 2-pixel stroke in buttonColor, since
        // setStroke takes a width in pixels.
        val bg = GradientDrawable().apply {
            mutate()
            cornerRadius = 8f.dpToPx(binding.root.context).toFloat()
            setColor(CustomizationConfig.buttonColor.adjustColorAlpha(0.1f))
            setStroke(2, CustomizationConfig.buttonColor)
        }

        binding.bgUpgrade.background = bg
    }
}
