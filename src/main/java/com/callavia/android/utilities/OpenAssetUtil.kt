/*
 * Opens content items either in the native article screen or in an external web view, and shares
 * them through a system chooser. openAsset picks the route from the id, the HTML-mode flag, the
 * asset type and the collection setting. When the web view needs a URL that isn't known yet,
 * loadLinkAsset fetches the article on an IO coroutine while a non-cancelable loading dialog shows
 * on the main thread. shareAsset uses the same fetch-then-act pattern for an empty URL, then calls
 * itself again with the fetched URL so the analytics event, chooser and prompt run only once a URL
 * exists. The share overloads map each model's fields, turning nulls into empty strings.
 */
package com.callavia.android.utilities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.articledetail.model.Article
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.base.TAB_SECTION_FEED
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.di.AppModule
import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.search.model.SearchItem
import com.callavia.android.sections.model.SectionTopic
import dagger.hilt.android.internal.managers.FragmentComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null card is ignored; otherwise its uuid, asset type and url pass through unchanged.
 */
fun openAsset(context: Context, card: Card?, whereFrom: String) {
    if (card == null) return
    openAsset(context, card.uuid, card.assetType, whereFrom, card.url)
}

fun openAsset(context: Context, id: String, assetType: String, whereFrom: String, url: String = "") {
    // With an empty id nothing can be fetched or opened natively, so the given url goes straight
    // to the web view, even if it is empty too.
    if (id.isEmpty()) {
        ExternalWebViewActivity.create(context, url)
        return
    }

    when {
        // HTML mode, "link" or "audio" assets, and "collection" assets when ProfileConfig allows
        // HTML collections all take the web view; for example, "audio" with id "a1" and url ""
        // goes to loadLinkAsset. Every other type opens ArticleDetailActivity.
        CustomizationConfig.isHtmlMode ||
                listOf("link", "audio").contains(assetType) ||
                (assetType == "collection" && ProfileConfig.showHtmlCollections()) -> when {
            url.isNotEmpty() -> ExternalWebViewActivity.create(context, url)
            else -> loadLinkAsset(context, id)
        }
        else -> openArticle(context, id, whereFrom)
    }
}

private fun openArticle(context: Context, articleId: String, whereFrom: String) {
    // The id and the origin string travel as the "articleId" and "whereFrom" extras.
    Intent(context, ArticleDetailActivity::class.java).apply {
        putExtra("articleId", articleId)
        putExtra("whereFrom", whereFrom)
    }.let {
        context.startActivity(it)
    }
}

// Fetches the article first so its link can be opened in the web view
private fun loadLinkAsset(context: Context, id: String) {
    // A new scope is made for each call; dialog work switches to Main because the AlertDialog is
    // built and shown on the UI thread.
    CoroutineScope(Dispatchers.IO).launch {
        // Declared outside the try so the catch can dismiss it if the fetch throws after it was
        // shown; it stays null if building the dialog itself failed.
        var loadingDialog: AlertDialog? = null
        try {
            withContext(Dispatchers.Main) {
                loadingDialog = AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setView(R.layout.loading_dialog)
                    .show()
            }

            val articleDetailRepository = AppModule.getArticleDetailRepository(context)
            val article = articleDetailRepository.getArticle(id)

            withContext(Dispatchers.Main) {
                // The loading dialog is not cancelable, so it goes away here on success and in
                // the catch below on a failure.
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }

                // A null article, or one with an empty url, gets the same unavailable message as
                // the failure path.
                if (article != null && article.url.isNotEmpty()) {
                    ExternalWebViewActivity.create(context, article.url)
                } else {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.content_unavailable_title)
                        .setMessage(R.string.content_unavailable_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from showing the dialog, is printed and reported to
            // Crashlytics before the user sees the message.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            // A failed fetch (no such asset, no network) can't be opened either, and says so.
            withContext(Dispatchers.Main) {
                loadingDialog?.dismiss()
                AlertDialog.Builder(context)
                    .setTitle(R.string.content_unavailable_title)
                    .setMessage(R.string.content_unavailable_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}

fun openSectionTopic(topic: SectionTopic, activity: BaseActivity) {
    // An empty url does nothing; a url ending in ".json" opens in the section-feed tab through the
    // activity-scoped MainViewModel, and any other url opens in the web view.
    if (topic.url.isEmpty()) return

    if (topic.url.endsWith(".json")) {
        ViewModelProvider(activity).get(MainViewModel::class.java).openFragment(TAB_SECTION_FEED, topic)
    } else {
        ExternalWebViewActivity.create(activity, topic.url)
    }
}

fun openSectionTopic(title: String, activity: BaseActivity) {
    // Every topic whose title matches exactly is opened, so duplicate titles open each in turn,
    // and no match does nothing.
    AppConfig.mainSectionTopics.forEach { topic ->
        if (topic.title == title) {
            openSectionTopic(topic, activity)
        }
    }
}

fun shareAsset(assetType: String, id: String, title: String, url: String, context: Context) {
    // Unlike loadLinkAsset, a missing article, an empty fetched url or a failure here only closes
    // the dialog, with no message to the user.
    if (url.isEmpty()) {
        // No URL yet: fetch the article to get one, then share it
        CoroutineScope(Dispatchers.IO).launch {
            var loadingDialog: AlertDialog? = null
            try {
                withContext(Dispatchers.Main) {
                    loadingDialog = AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setView(R.layout.loading_dialog)
                        .show()
                }

                val articleDetailRepository = AppModule.getArticleDetailRepository(context)
                val article = articleDetailRepository.getArticle(id)

                withContext(Dispatchers.Main) {
                    if (loadingDialog?.isShowing == true) {
                        loadingDialog?.dismiss()
                    }

                    if (article != null && article.url.isNotEmpty()) {
                        // The second call has a nonempty url and takes the else branch, so it does
                        // not fetch again.
                        shareAsset(assetType, id, title, article.url, context)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                withContext(Dispatchers.Main) { loadingDialog?.dismiss() }
            }
        }
    } else {
        // A Firebase SHARE event carries the content type and item id; the title becomes the
        // subject and the url the plain-text body.
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, assetType)
            putString(FirebaseAnalytics.Param.ITEM_ID, id)
        }
        AnalyticsCollector.sendFirebaseEvent(FirebaseAnalytics.Event.SHARE, params)

        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }.let {
            context.startActivity(Intent.createChooser(it, null))
        }

        // Reports action code 7 to PromptUtil for the activity that Hilt's
        // FragmentComponentManager unwraps from the context.
        PromptUtil.actionTriggered(7, FragmentComponentManager.findActivity(context))
    }
}

fun share(card: Card, context: Context) {
    shareAsset(card.type, card.uuid, card.title, card.url, context)
}

fun share(article: Article, context: Context) {
    shareAsset(article.type, article.id, article.title, article.url, context)
}

fun share(item: SearchItem, context: Context) {
    shareAsset(item.type, item.id, item.title, item.url, context)
}

fun share(bookmark: Bookmark, context: Context) {
    // Bookmarks pass an empty url, so sharing one always fetches the article first to get its
    // link.
    shareAsset(bookmark.contentType ?: "", bookmark.id, bookmark.title ?: "", "", context)
}

fun share(history: ArticleHistory, context: Context) {
    // A null history url becomes empty and so takes the fetch path.
    shareAsset(history.assetType ?: "", history.id, history.title ?: "", history.url ?: "", context)
}
