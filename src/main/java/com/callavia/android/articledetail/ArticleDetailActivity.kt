/*
 * Shows one article: onCreate loads it through the view model using the id from the intent extra,
 * and LiveData observers render the spinner, errors, the content list and the access state. The
 * main-article observer records analytics and history, picks the background, updates the bookmark
 * icon and chooses between upgrade message, paywall or banner ad. The contents observer picks one
 * of two adapters by the first item's asset type. EventBus string events let any article screen
 * close all of them, or reload after ad-free access is acquired.
 */
package com.callavia.android.articledetail

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import com.chartbeat.androidsdk.Tracker
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.articledetail.adapters.ArticleDetailAdapter
import com.callavia.android.articledetail.adapters.ArticleDetailDynamicAdapter
import com.callavia.android.articledetail.model.Article
import com.callavia.android.base.BaseActivity
import com.callavia.android.databinding.ActionbarArticleBinding
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.utilities.showBannerAd
import com.callavia.android.utilities.showInterstitialAd
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.share
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.verifyArticle
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(BaseActivity::class)
class ArticleDetailActivity : Hilt_ArticleDetailActivity() {

    /**
     * ARTICLE_ID selects the article to load on create and on the ad-free reload; WHERE_FROM is
     * passed through to the article analytics event.
     */
    companion object {
        const val ARTICLE_ID = "articleId"
        const val WHERE_FROM = "whereFrom"
    }

    lateinit var binding: ActivityArticleDetailBinding
    private val viewModel: ArticleDetailViewModel by viewModels()
    private var adapter: ArticleDetailAdapter? = null
    /**
     * Kept so later dynamic content emissions are appended to the existing adapter instead of
     * replacing the list.
     */
    private var dynamicAdapter: ArticleDetailDynamicAdapter? = null
    private lateinit var actionBarBinding: ActionbarArticleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before inflation so the inflated views pick up the serif or default article
        // styles.
        setTheme(
            if (CustomizationConfig.isArticleSerifFont) R.style.Theme_ArticleThemeSerif
            else R.style.Theme_ArticleTheme
        )

        binding = ActivityArticleDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs on every onCreate, so recreating the screen also advances the interstitial counter.
        showInterstitialIfNeeded()
        val articleId = intent.getStringExtra(ARTICLE_ID) ?: ""

        viewModel.loadArticle(articleId)

        // setupActionBar must run before setObservers, because the article observer calls
        // updateBookmark, which reads the lateinit actionBarBinding assigned there.
        setupActionBar()
        setObservers()
        AudioNotification.dismissNotification(this)
        // Registered here and unregistered in onDestroy, so events still arrive while the screen
        // is stopped.
        EventBus.getDefault().register(this)
    }

    private fun setObservers() {
        viewModel.isLoading.observe(this) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }

        viewModel.errorMessage.observe(this) { message ->
            message?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                // Null messages are ignored, and consumeError is called after each toast.
                viewModel.consumeError()
            }
        }

        viewModel.mainArticleLoaded.observe(this) { article ->
            AnalyticsCollector.sendArticleEvent(this, article, intent.getStringExtra(WHERE_FROM) ?: "")
            DbUtil.saveArticleHistory(article)

            // Image collections and dynamic collections share the collection background; every
            // other article uses the article background.
            val bgColor = when {
                article.isImageCollection -> CustomizationConfig.collectionBgColor
                article.collectionMode == "dynamic" -> CustomizationConfig.collectionBgColor
                else -> CustomizationConfig.articleBackgroundColor
            }
            binding.root.setBackgroundColor(bgColor)

            updateBookmark(article)
            verifyAccess(article)
        }

        viewModel.articleContents.observe(this) { contents ->
            val isDynamic = contents.firstOrNull()?.assetType == "article_dynamic_header"

            // Once a dynamic adapter exists, further dynamic emissions are only appended and the
            // layout manager is left as it is.
            if (isDynamic && dynamicAdapter != null) {
                dynamicAdapter?.addItems(contents)
                return@observe
            }

            binding.rvContent.layoutManager = LinearLayoutManager(this)
            binding.rvContent.setItemViewCacheSize(100)

            if (isDynamic) {
                dynamicAdapter = ArticleDetailDynamicAdapter(false, viewModel).also {
                    it.addItems(contents)
                }
                binding.rvContent.adapter = dynamicAdapter
            } else {
                // The plain adapter is rebuilt from the full list on every non-dynamic emission.
                adapter = ArticleDetailAdapter(contents, viewModel)
                binding.rvContent.adapter = adapter
            }
        }
    }

    private fun verifyAccess(article: Article) {
        // Denied with a nag decision shows the upgrade message, denied otherwise shows the
        // paywall, and only granted access hides the overlay, shows any meter message and loads
        // the banner ad.
        val decision = verifyArticle(article)
        when {
            !decision.access && isNagPaywall(decision) ->
                showUpgradeMessage(binding.clRestricted, decision, article.id)
            !decision.access ->
                showPaywall(binding.clRestricted, decision, article.id)
            else -> {
                binding.clRestricted.root.visibility = View.GONE
                if (!decision.message.isNullOrEmpty()) {
                    showMeterMessage(binding.clRestricted, decision)
                }
                showBannerAd(binding.includeAd, AppConfig.topicAdUnit)
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.actionbar_article)
            // OR-ing the flag turns on the custom view while keeping the display options already
            // set.
            displayOptions = displayOptions or ActionBar.DISPLAY_SHOW_CUSTOM

            // Assigned only when a support action bar exists; updateBookmark and the ad-free
            // handler read this binding.
            actionBarBinding = ActionbarArticleBinding.bind(customView)

            actionBarBinding.apply {
                ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
                ivBookmark.setColorFilter(CustomizationConfig.navBarTextColor)
                ivShare.setColorFilter(CustomizationConfig.navBarTextColor)
                tvTextSize.setTextColor(CustomizationConfig.navBarTextColor)

                ivBack.setOnClickListener { onBackPressed() }

                ivShare.setOnClickListener {
                    // Share and bookmark do nothing until the main article has loaded.
                    viewModel.mainArticleLoaded.value?.let { share(it, this@ArticleDetailActivity) }
                }

                tvTextSize.setOnClickListener { updateFont() }

                ProfileConfig.loadHeader(ivLogo)

                ivBookmark.setOnClickListener {
                    viewModel.mainArticleLoaded.value?.let {
                        DbUtil.toggleBookmark(it)
                        // The icon is refreshed right after the toggle so it shows the stored
                        // state.
                        updateBookmark(it)
                    }
                }

                // The logo keeps its space while hidden, and the home button posts
                // close_all_articles, which each open article screen receives in onMessageEvent
                // and finishes on.
                if (ProfileConfig.showYourStoriesMarketing()) {
                    ivLogo.visibility = View.INVISIBLE
                    ivHome.setColorFilter(CustomizationConfig.navBarTextColor)
                    ivHome.visibility = View.VISIBLE
                    ivHome.setOnClickListener {
                        EventBus.getDefault().post("close_all_articles")
                    }
                }
            }

            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }

    private fun updateBookmark(article: Article) {
        actionBarBinding.ivBookmark.setImageResource(
            if (DbUtil.isBookmarked(article.id)) R.drawable.bookmark_fill else R.drawable.bookmark
        )
    }

    private fun showInterstitialIfNeeded() {
        // Example: with an interval of 3 the counter reaches 3 on the third view, 3 % 3 is 0, the
        // interstitial shows and the counter resets; an interval of 0 or less disables it and
        // avoids a modulo by zero.
        AppConfig.articleViewCount++
        if (AppConfig.interstitialAdInterval > 0 && AppConfig.articleViewCount % AppConfig.interstitialAdInterval == 0) {
            showInterstitialAd(this, AppConfig.interstitialAdUnit)
            AppConfig.articleViewCount = 0
        }
    }

    private fun updateTextSize() {
        viewModel.updateTextSize(Prefs.getFontValue().toInt())
    }

    private fun updateFont() {
        // The preference is raised first so updateTextSize reads the new value.
        Prefs.increaseFontSetting()
        updateTextSize()
    }


    override fun onStart() {
        super.onStart()
        // Only the plain adapter is rebound here; the dynamic adapter is not refreshed.
        adapter?.notifyDataSetChanged()

        // Bookmark and access are re-evaluated on each start, so changes made while the screen was
        // stopped are shown.
        viewModel.mainArticleLoaded.value?.let {
            updateBookmark(it)
            verifyAccess(it)
        }
    }

    override fun onStop() {
        super.onStop()

        if (CustomizationConfig.enableChartBeatAnalytics()) {
            viewModel.mainArticleLoaded.value?.let {
                try {
                    // Any exception from the tracker is only printed, so stopping the screen
                    // continues.
                    Tracker.userLeftView(it.url)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Set on every destroy, including recreation.
        PromptUtil.articleRead = true
        VideoPlayer.releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        VideoPlayer.pauseVideo()
        super.onPause()
    }

    /**
     * Delivered on the main thread because both branches touch views or finish the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String) {
        when (event) {
            "close_all_articles" -> finish()
            "ad_free_acquired" -> {
                binding.includeAd.root.visibility = View.GONE
                ProfileConfig.loadHeader(actionBarBinding.ivLogo)
                val articleId = intent.getStringExtra(ARTICLE_ID) ?: ""
                // Reloading re-runs the main-article observer, so access, ads and bookmark are
                // re-evaluated.
                viewModel.loadArticle(articleId)
            }
        }
    }

}
