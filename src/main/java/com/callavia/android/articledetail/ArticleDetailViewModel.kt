/*
 * Backs an article detail screen. It fetches articles through ArticleDetailRepository on the IO
 * dispatcher, turns each one into a flat list of typed ArticleContents rows in buildContent, and
 * publishes the results through LiveData that the screen observes. buildContent picks header rows
 * by collection mode and presentation, then maps each body piece to a row. After that it appends
 * either dynamic-collection rows or, for ordinary articles, ad, notification prompt and author
 * rows placed by the position helpers. loadArticle must post a main article first, because
 * switchDynamicAsset, loadRelatedContent, loadCollectionData and the derived flags all read it.
 * Child-collection paging keeps lastLoadedChildIndex and loadedChildren across calls.
 */
package com.callavia.android.articledetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.segment.analytics.kotlin.core.compat.Builders
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.search.model.SearchItem
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.ContextUtil
import com.callavia.android.utilities.isHtml
import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class ArticleDetailViewModel @Inject constructor(private val repository: ArticleDetailRepository,
                                                 private val contextUtil: ContextUtil,
                                                 private val notificationRepository: NotificationRepository
) : ViewModel() {
    /**
     * Main article. loadArticle posts it when loadMore is false, and switchDynamicAsset re-posts
     * it after changing it in place; the derived properties below read its current value.
     */
    private val _article = MutableLiveData<Article>()
    /**
     * Assigned only by loadArticle with loadMore true. buildContent reads it through moreArticle
     * to size the next request and reuse its dynamic content model.
     */
    private var _moreArticle: Article? = null
    private val _articleContents = MutableLiveData<List<ArticleContents>>()
    /**
     * Shared progress flag. Every loader posts true at its start and false at its end, and
     * whichever post lands last wins.
     */
    private val _isLoading = MutableLiveData(false)
    /**
     * Holds the last failure message; null means there is nothing to show.
     */
    private val _errorMessage = MutableLiveData<String?>()
    /**
     * Has no initial value, so observers get nothing until updateTextSize is first called.
     */
    private val _textSize = MutableLiveData<Int>()
    private val _isShowingGrid = MutableLiveData(false)
    private val _children = MutableLiveData<List<Article>>()
    /**
     * Accumulates children from every loadCollectionData batch and is never cleared here; access
     * in the fetch loop is synchronized on this list.
     */
    private val loadedChildren = mutableListOf<Article>()

    /**
     * Position in the child id list where the next batch starts; loadCollectionData advances it
     * before its fetches begin.
     */
    private var lastLoadedChildIndex = 0

    val backgroundColor = CustomizationConfig.articleBackgroundColor

    val mainArticleLoaded: LiveData<Article>
        get() = _article

    /**
     * Falls back to the main article until a load-more fetch has been stored, so it is non-null
     * whenever a main article is loaded.
     */
    val moreArticle: Article?
        get() = if (_moreArticle == null) _article.value else _moreArticle

    val articleContents: LiveData<List<ArticleContents>>
        get() = _articleContents

    /**
     * Same object as _isLoading, so posts through either name reach the same observers.
     */
    val isLoading: MutableLiveData<Boolean>
        get() = _isLoading

    val errorMessage: LiveData<String?>
        get() = _errorMessage

    /**
     * Posting null marks the current error as handled, so a re-observing screen does not show it
     * again.
     */
    fun consumeError() {
        _errorMessage.postValue(null)
    }

    val textSize: LiveData<Int>
        get() = _textSize

    fun updateTextSize(newSize: Int) {
        _textSize.postValue(newSize)
    }

    val isShowingGrid: LiveData<Boolean>
        get() = _isShowingGrid

    /**
     * _isShowingGrid starts false and only ever gets Boolean posts, so its value is non-null here.
     */
    fun toggleShowingGrid() {
        _isShowingGrid.postValue(!_isShowingGrid.value!!)
    }

    val children: LiveData<List<Article>>
        get() = _children

    /**
     * Compares the main article's child count with the batch position; for example, 40 children
     * with 30 loaded gives true. With no main article it is false.
     */
    val hasMoreChildren: Boolean
        get() {
            val size = mainArticleLoaded.value?.children?.size ?: 0
            return size > lastLoadedChildIndex
        }

    val isImageCollection: Boolean
        get() = mainArticleLoaded.value?.isImageCollection ?: false

    /**
     * Compares the number of full models loaded in moreArticle (or the main article) with the main
     * article's short-model count. When both sides are null they compare equal, so this is true
     * before any dynamic model exists.
     */
    val isLastCollectionLoaded: Boolean
        get() = moreArticle?.dynamicContentModel?.fullContentModels?.size ==
                _article.value?.dynamicContentModel?.shortContentModels?.size


    fun getMainTextColor(): Int {
        return if (isImageCollection) {
            CustomizationConfig.collectionTextColor
        } else {
            CustomizationConfig.articleTextColor
        }
    }

    /**
     * Fetches one article and rebuilds the content rows from it. With loadMore false the result
     * replaces the main article; with loadMore true it is kept in _moreArticle and the main
     * article stays as it was.
     */
    fun loadArticle(id: String, loadMore: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                val article = repository.getArticle(id)
                // Contents are built before either article field changes, so a load-more build
                // still reads the previous load-more result through moreArticle. If the build
                // throws, neither article field is updated.
                _articleContents.postValue(buildContent(article, loadMore = loadMore))
                if (!loadMore) {
                    _article.postValue(article)
                } else {
                    _moreArticle = article
                }
            } catch (e : Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                // Falls back to "Error" when the exception carries no message.
                _errorMessage.postValue(e.message ?: "Error")
            }
            // The catch does not rethrow, so progress ends after both success and failure.
            isLoading.postValue(false)
        }
    }

    /**
     * Moves selectedFullItem one step within 0 to (short list size − 1) and returns without change
     * at either end. For example, with 5 short items and selection 4, forward does nothing and
     * backward gives 3.
     */
    fun switchDynamicAsset(isForward: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the value on the IO thread; nothing happens until the first main article post
            // has been delivered.
            val article = _article.value ?: return@launch
            val itemIndex = if (!isForward) {
                if ((article.dynamicContentModel?.selectedFullItem ?: 0) != 0) {
                    (article.dynamicContentModel?.selectedFullItem ?: 0) - 1
                } else {
                    return@launch
                }
            } else {
                if ((article.dynamicContentModel?.selectedFullItem ?: 0) < (article.dynamicContentModel?.shortContentModels?.size ?: 0) - 1) {
                    (article.dynamicContentModel?.selectedFullItem ?: 0) + 1
                } else {
                    return@launch
                }
            }
            // Changes the article object already held in _article in place; copy keeps the full
            // and short lists, and a null model stays null.
            article.dynamicContentModel = article.dynamicContentModel?.copy(
                selectedFullItem = itemIndex
            )
            try {
                // For a paging gallery, this build fetches the full article at the new index and
                // inserts it into fullContentModels, so the gallery row can show it.
                _articleContents.postValue(buildContent(article))
                _article.postValue(article)
            } catch (e : Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                _errorMessage.postValue(e.message ?: "Error")
            }
        }
    }

    /**
     * As in loadArticle, a failed fetch shows its error, and loading ends either way.
     */
    fun loadChildArticle(id: String, showProgress: Boolean = false, resultListener: (Article) -> Unit) {
        // The result listener is called on the IO dispatcher thread, not the main thread.
        viewModelScope.launch(Dispatchers.IO) {
                // With showProgress false this still posts false, which also hides progress
                // another loader has shown.
                _isLoading.postValue(showProgress)
            try {
                val article = repository.getArticle(id)
                resultListener(article)
            } catch (e : Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                _errorMessage.postValue(e.message ?: "Error")
            }
            _isLoading.postValue(false)
        }
    }

    /**
     * Builds a comma-separated query from the main article's section tags, skipping any tag that
     * contains a space. For example, ["news", "local sports", "tech"] gives "news,tech". The
     * listener is always called on the IO thread with at most 8 results; the list is empty on
     * failure or when no article is loaded.
     */
    fun loadRelatedContent(resultListener: (List<SearchItem>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val relatedArticles = mutableListOf<SearchItem>()
            try {
                val stringBuilder = StringBuilder()
                mainArticleLoaded.value?.sectionTags?.forEach {
                    if (!it.contains(" ")) {
                        stringBuilder.append(it).append(",")
                    }
                }
                var query = stringBuilder.toString()
                // Drops the one trailing comma; an empty query stays empty and is still sent.
                if (query.endsWith(",")) {
                    query = query.substring(0, query.length - 1)
                }
                val searchResults = repository.getRelatedContent(query)
                // Skips the main article itself and keeps the first 8 other items; the loop still
                // walks every result.
                searchResults.items.forEach { searchItem ->
                    if (searchItem.id != mainArticleLoaded.value?.id && relatedArticles.size < 8) {
                        relatedArticles.add(searchItem)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            resultListener.invoke(relatedArticles)
        }
    }

    /**
     * Launches on viewModelScope's main dispatcher, so the listener runs there. The device token
     * is registered first if Prefs has none. A failed registration reports false, hides progress
     * and returns early.
     */
    fun subscribeToNotifications(topic: NotificationTopic,
                                 listener: (Boolean) -> Unit) {
        viewModelScope.launch {
            isLoading.postValue(true)
            try {
                // The token is stored only after the server accepts it, so a failed registration
                // is tried again on the next call.
                if (!Prefs.isFirebaseTokenRegistered()) {
                    val firebaseToken = notificationRepository.getFirebaseToken()
                    val result = notificationRepository.registerFirebaseToken(firebaseToken)
                    if (result) {
                        Prefs.setFirebaseToken(firebaseToken)
                    } else {
                        listener.invoke(false)
                        isLoading.postValue(false)
                        return@launch
                    }
                }
                // Uses the token from Prefs, which the registration step above has just stored
                // when it was missing.
                val success = notificationRepository.subscribe(Prefs.getFirebaseToken(), topic.id)
                if (success) {
                    // The local topic list and the analytics event change only when the server
                    // confirms the subscription.
                    NotificationConfig.addSubscribedTopic(topic)
                    val properties = Builders.buildJsonObject {
                        it.put("name", "Article").put("medium", "none").put("source", "direct")
                            .put("content", topic.label)
                    }
                    AnalyticsCollector.sendSegmentEvent("Push Notification Subscribe", properties)
                }
                listener.invoke(success)
            } catch (e: Exception) {
                e.printStackTrace()
                listener.invoke(false)
            }
            isLoading.postValue(false)
        }
    }

    /**
     * Mirrors subscribeToNotifications without the registration step; it uses whatever token Prefs
     * holds.
     */
    fun unSubscribeFromNotifications(topic: NotificationTopic,
                                     listener: (Boolean) -> Unit) {
        viewModelScope.launch {
            isLoading.postValue(true)
            try {
                val success = notificationRepository.unsubscribe(Prefs.getFirebaseToken(), topic.id)
                if (success) {
                    NotificationConfig.removeSubscribedTopic(topic)
                    val properties = Builders.buildJsonObject {
                        it.put("name", "Article").put("medium", "none").put("source", "direct")
                            .put("content", topic.label)
                    }
                    AnalyticsCollector.sendSegmentEvent("Push Notification Unsubscribe", properties)
                }
                listener.invoke(success)
            } catch (e: Exception) {
                e.printStackTrace()
                listener.invoke(false)
            }
            isLoading.postValue(false)
        }
    }

    /**
     * Loads the next batch of up to 15 child articles. Empty collectionIds means the main
     * article's children. For example, 40 ids with position 30 fetches indices 30 to 39, sets the
     * position to 40 and makes hasMoreChildren false.
     */
    fun loadCollectionData(collectionIds: List<String> = emptyList()) {
        // A call for the main article's children is skipped while the loading flag reads true;
        // explicit ids always load. value only reflects posts that have already been delivered.
        if (isLoading.value == true && collectionIds.isEmpty()) {
            return
        }
        isLoading.postValue(true)
        // Captures the start before the position moves, so the coroutine works on the range chosen
        // here.
        val currentCollectionIndex = lastLoadedChildIndex
        val ids = collectionIds.ifEmpty { mainArticleLoaded.value?.children?.map { it.id } ?: emptyList() }
        val loadEnd = if (lastLoadedChildIndex + 15 < ids.size) {
            lastLoadedChildIndex + 15
        } else {
            ids.size
        }
        // The position moves forward on the calling thread before any fetch runs, so the next call
        // starts after this batch; children that fail are not fetched again.
        lastLoadedChildIndex = loadEnd
        viewModelScope.launch(Dispatchers.IO) {
            for (i in currentCollectionIndex until loadEnd) {
                try {
                    val article = repository.getArticle(ids[i])
                    // Children take the main article's hide flags, and a missing main article
                    // gives false.
                    article.hideDetails = mainArticleLoaded.value?.hideDetails ?: false
                    article.hideHeadlines = mainArticleLoaded.value?.hideHeadlines ?: false
                    // loadedChildren builds up across every batch. Sorting by each id's position
                    // in ids keeps the posted list in source order, and an item whose id is absent
                    // sorts first with index -1. Loads can overlap, so one at a time adds and sorts.
                    val sorted = synchronized(loadedChildren) {
                        loadedChildren.add(article)
                        loadedChildren.sortedBy { ids.indexOf(it.id) }
                    }
                    _children.postValue(sorted)
                } catch (e: Exception) {
                    // A failed child is skipped, and the loop goes on with the next id.
                    e.printStackTrace()
                }
            }
            // Runs once, after every fetch in the batch has finished or failed.
            isLoading.postValue(false)
        }
    }

    /**
     * Returns the rows for one article and may replace article.dynamicContentModel along the way.
     * A dynamic, non-child article gets a generic dynamic header plus a related-content fetch
     * keyed by its id. A child gets a header carrying its id, or the vertical-gallery header when
     * built for a vertical gallery. Any other article gets article_header. Gallery items are built
     * by calling this recursively with isChild true.
     */
    private suspend fun buildContent(article: Article, isChild: Boolean = false, loadMore: Boolean = false, isVerticalGallery: Boolean = false): List<ArticleContents> {
        var hasNext = false
        val contents = mutableListOf<ArticleContents>()
        if (article.collectionMode == "dynamic" || isChild) {
            if (isChild && !isVerticalGallery) {
                contents.add(
                    ArticleContents(
                        assetId = article.id,
                        assetType = "article_dynamic_header"
                    )
                )
            } else if (!isVerticalGallery) {
                contents.add(
                    ArticleContents(
                        assetType = "article_dynamic_header"
                    )
                )
                // Request size per presentation: 9 for series, 100 for either gallery, and 10
                // otherwise.
                val itemsToLoad = when (article.presentation) {
                    "series" -> 9
                    "paging_gallery",
                    "vertical_gallery" -> 100
                    else -> 10
                }
                // Load-more adds the short items already held; for example, a series holding 9
                // asks for 18.
                val itemsToLoadWithExtra = if (loadMore) {
                    itemsToLoad + (moreArticle?.dynamicContentModel?.shortContentModels?.size ?: 0)
                } else {
                    itemsToLoad
                }
                val searchResults =
                    repository.getRelatedContent("", article.id, itemsToLoadWithExtra)
                val searchItems = searchResults.items
                // There is more to load when the request fits within the total, capped at 100. For
                // example, asking 18 of 40 gives true, asking 100 of 250 gives true, and asking 10
                // of 7 gives false.
                hasNext = itemsToLoadWithExtra <= searchResults.total.coerceAtMost(100)
                if (article.presentation !in arrayOf("paging_gallery",
                        "vertical_gallery")) {
                    // Replaces the whole model with the short list only, so any selection and full
                    // models are dropped.
                    article.dynamicContentModel = Article.DynamicContentModel(shortContentModels = searchItems)
                } else if (article.presentation == "paging_gallery") {
                    // A paging gallery fetches only the full article at the current selection and
                    // turns off load-more.
                    val index = article.dynamicContentModel?.selectedFullItem ?: 0
                    val fullArticle = repository.getArticle(searchItems[index].id)
                    hasNext = false
                    val items = (article.dynamicContentModel?.fullContentModels?.toMutableList()
                        ?: mutableListOf())
                    items.add(index, fullArticle)
                    article.dynamicContentModel = (article.dynamicContentModel ?: Article.DynamicContentModel()).copy(
                        shortContentModels = searchItems,
                        fullContentModels = items.toList()
                    )
                } else {
                    // Starts from moreArticle's model, or the main article's when no load-more
                    // result exists. The selection is set to the request size minus 2; if that
                    // source has no model, the full list below starts empty.
                    article.dynamicContentModel = moreArticle?.dynamicContentModel?.copy(
                        selectedFullItem = if (itemsToLoadWithExtra > 2) itemsToLoadWithExtra - 2 else 0,
                        shortContentModels = searchItems
                    )
                    // Load the last already loaded item and the one after it
                    val previousIndex = article.dynamicContentModel?.fullContentModels?.size?.let { if (it > 0) it - 1 else 0 } ?: 0
                    // Reads the item at previousIndex and the one after it, when the search has
                    // one.
                    val first = repository.getArticle(searchItems[previousIndex].id)
                    // getOrNull gives null when previousIndex is the last search item, so no
                    // second fetch happens.
                    val second = searchItems.getOrNull(previousIndex + 1)?.let { repository.getArticle(it.id) }
                    val items = article.dynamicContentModel?.fullContentModels?.toMutableList() ?: mutableListOf()
                    // The comparison with false is true when the id is absent, or when the model
                    // or its full list is null, so only ids not yet loaded are inserted. For
                    // example, with full list [A, B] and previousIndex 1, B is skipped and C is
                    // added at index 2.
                    if (article.dynamicContentModel?.fullContentModels?.none { it.id == first.id } != false) {
                        items.add(previousIndex, first)
                    }
                    if (second != null && article.dynamicContentModel?.fullContentModels?.none { it.id == second.id } != false) {
                        items.add(previousIndex + 1, second)
                    }
                    article.dynamicContentModel = (article.dynamicContentModel ?: Article.DynamicContentModel()).copy(
                        shortContentModels = searchItems,
                        fullContentModels = items.toList()
                    )
                    // More can be loaded while the full list is shorter than the short list.
                    hasNext = items.size < searchItems.size
                }
            } else {
                contents.add(
                    ArticleContents(
                        assetId = article.id,
                        assetType = "article_vertical_gallery_dynamic_header"
                    )
                )
            }
        } else {
            // Ordinary, non-child articles get the plain header.
            contents.add(
                ArticleContents(
                    assetType = "article_header"
                )
            )
        }
        // A children row appears only with two or more children and not for image collections; a
        // single child gets no row.
        if (article.children.size > 1 && !article.isImageCollection) {
            val childrenIds = article.children.map { it.id }
            contents.add(
                ArticleContents(
                    assetType = "article_children",
                    children = childrenIds
                )
            )
        }
        // Each body piece becomes one row, in body order.
        val articleContents = article.contentAsList
        for (articleContent in articleContents) {
            ArticleContents().apply {
                // The row type comes from propertiesType, then assetType, then type, taking the
                // first one that is not empty.
                assetType = articleContent.propertiesType.ifEmpty { articleContent.assetType.ifEmpty { articleContent.type } }
                // A paragraph's byline is "last" only when it is the final body piece; for
                // example, with 5 pieces only the fifth gets "last". Other row types carry the
                // article byline.
                if (assetType == "para") {
                    byline = if (articleContents.indexOf(articleContent) < articleContents.size - 1) {
                        ""
                    } else {
                        "last"
                    }
                } else {
                    byline = article.byline
                }
                // Rows built for a child show the child article's title rather than the piece's
                // own title.
                title = if (isChild) {
                    article.title
                } else {
                    articleContent.title
                }
                content = articleContent.html.ifEmpty { articleContent.content+"<li>" }
                assetId = articleContent.assetId
                resourceUrl = articleContent.resourceUrl
                children = articleContent.children

                // List items become numbered or bulleted lines joined by <br>, such as "1. a<br>2.
                // b<br>". This replaces the content set above.
                if (articleContent.type == "list") {
                    val builder = StringBuilder()
                    articleContent.items.forEachIndexed { index, item ->
                        builder.append(if (articleContent.format == "ordered") "${index + 1}." else "\u2022")
                        builder.append(" $item").append("<br>")
                    }
                    content = builder.toString()
                }
                // Summary collections become collection_summary_thumb when a first asset URL
                // exists, and collection_summary otherwise.
                if (assetType == "collection" && (articleContent.presentation == "summary"
                        || articleContent.presentation == "short_summary")) {
                    resourceUrl = articleContent.firstAssetUrl
                    assetType = if (resourceUrl.isEmpty()) {
                        "collection_summary"
                    } else {
                        "collection_summary_thumb"
                    }
                }
                // HTML exactly wrapped in a bare <table> tag becomes html_table and other HTML
                // becomes text; content that isHtml rejects becomes html_id.
                if (assetType == "html") {
                    if (content.isHtml()) {
                        if (content.startsWith("<table>") && content.endsWith("</table>")) {
                            assetType = "html_table"
                        } else {
                            assetType = "text"
                        }
                    } else {
                        assetType = "html_id"
                    }
                }
                // For YouTube videos, resourceUrl holds the remote video id; other video subtypes
                // keep their type and URL.
                if (articleContent.assetType == "video") {
                    when (articleContent.subtype) {
                        "youtube" -> {
                            assetType = "youtube"
                            resourceUrl = articleContent.remoteVideoId
                        }
                    }
                }
                contents.add(this)
            }
        }
        // Image collections get one trailing image_collection row, and dynamic collections get
        // rows by presentation.
        if (article.isImageCollection) {
            contents.add(
                ArticleContents(
                    assetType = "image_collection"
                )
            )
        } else if (article.collectionMode == "dynamic") {
            when (article.presentation) {
                // A missing presentation gets a single placeholder "none" row.
                null -> {
                    contents.add(
                        ArticleContents(
                            assetType = "none"
                        )
                    )
                }
                "vertical_gallery" -> {
                    // Each loaded full item becomes a vertical_gallery row carrying its own nested
                    // rows, built recursively. In a child build no gallery rows are added.
                    article.dynamicContentModel?.fullContentModels?.forEach {
                        if (!isChild) {
                            contents.add(ArticleContents(
                                title = it.title,
                                byline = it.byline,
                                assetId = it.id,
                                resourceUrl = it.resourceUrl,
                                assetType = "vertical_gallery",
                                forwardContent = buildContent(it, true, false, true)
                            ))
                        }
                    }
                }
                "paging_gallery" -> {
                    // Only the full item at the current selection gets a row, with nested rows
                    // built as a child.
                    article.dynamicContentModel?.fullContentModels?.get(article.dynamicContentModel?.selectedFullItem ?: 0)?.let {
                        contents.add(ArticleContents(
                            title = it.title,
                            byline = it.byline,
                            assetId = it.id,
                            resourceUrl = it.resourceUrl,
                            assetType = "paging_gallery",
                            forwardContent = buildContent(it, true)
                        ))
                    }
                }
                "timeline",
                "series" -> {
                    // Series put an update-time row before their items; timelines do not.
                    if (article.presentation == "series") {
                        contents.add(
                            ArticleContents(
                                assetId = article.id,
                                assetType = "series_update_time"
                            )
                        )
                    }
                    article.dynamicContentModel?.shortContentModels?.forEach { shortItem ->
                        val assetBuilder = ArticleContents(
                            title = shortItem.title,
                            byline = shortItem.updateTime,
                            assetId = shortItem.id
                        )
                        // The row type follows the item type, with a timeline or series prefix.
                        // Collection, audio and link items put their type into resourceUrl.
                        // Unknown types become series_article even in a timeline.
                        when(shortItem.type) {
                            "article" -> {
                                assetBuilder.resourceUrl = shortItem.previewUrl
                                assetBuilder.assetType = if (article.presentation == "timeline") {
                                    "timeline_article"
                                } else {
                                    "series_article"
                                }
                            }
                            "image", "video", "html" -> {
                                assetBuilder.resourceUrl = shortItem.previewUrl
                                assetBuilder.assetType = if (article.presentation == "timeline") {
                                    "timeline_image"
                                } else {
                                    "series_image"
                                }
                            }
                            "collection", "audio", "link" -> {
                                assetBuilder.resourceUrl = shortItem.type
                                assetBuilder.assetType = if (article.presentation == "timeline") {
                                    "timeline_short"
                                } else {
                                    "series_short"
                                }
                            }
                            else -> {
                                assetBuilder.resourceUrl = shortItem.previewUrl
                                assetBuilder.assetType = "series_article"
                            }
                        }
                        contents.add(assetBuilder)
                    }
                }
                "none",
                "" -> {
                    // Each short item gets a plain row that still carries title, time, id and
                    // preview.
                    article.dynamicContentModel?.shortContentModels?.forEach { shortItem ->
                        contents.add(
                            ArticleContents(
                                title = shortItem.title,
                                byline = shortItem.updateTime,
                                assetId = shortItem.id,
                                resourceUrl = shortItem.previewUrl,
                                assetType = "none"
                            )
                        )
                    }
                }
                else -> {
                    contents.add(
                        ArticleContents(
                            assetType = "none"
                        )
                    )
                }
            }
            // Added after the dynamic rows whenever the checks above left hasNext true.
            if (hasNext) {
                contents.add(
                    ArticleContents(
                        assetType = "series_load_more",
                        assetId = article.id
                    )
                )
            }
        } else {
            // Ads go in first, then the prompt, then authors, so the later positions are computed
            // on the list that already holds the ad rows.
            addBannerAds(contents)
            // The prompt row goes in only when NotificationConfig offers prompts for this article.
            if (NotificationConfig.getNotificationPromptsForArticle(article, true).isNotEmpty()) {
                contents.add(getNotificationPromptPosition(contents),
                    ArticleContents(assetType = "notification_prompt"))
            }
            if (article.authors.isNotEmpty()) {
                val authorContents = ArticleContents(
                    assetType = "authors"
                )
                contents.add(getAuthorsPosition(contents), authorContents)
            }
        }
        // The footer appears only for top-level, non-dynamic articles with footer content, and not
        // for ad-free users.
        if (CustomizationConfig.articleFooterContent.isNotEmpty() && !UserProfile.isAdsFreeExperience &&
            !isChild && article.collectionMode != "dynamic") {
            contents.add(
                ArticleContents(
                    assetType = "footer"
                )
            )
        }
        // Related content appears only for top-level, non-dynamic articles that are not image
        // collections, when the config enables it.
        if (!article.isImageCollection && CustomizationConfig.showArticleRelatedContent()
            && article.collectionMode != "dynamic" && !isChild) {
            contents.add(
                ArticleContents(
                    assetType = "related_content"
                )
            )
        }
        return contents.toList()
    }

    /**
     * Returns the first text or paragraph row in the second half, scanning from size/2 + 1. For
     * example, size 10 scans indices 6 to 9. Without a match it returns the end of the list.
     */
    private fun getNotificationPromptPosition(contents: MutableList<ArticleContents>): Int {
        for (i in contents.size / 2 + 1 until contents.size) {
            if (contents[i].assetType == "text" || contents[i].assetType == "para") {
                return i
            }
        }
        return contents.size
    }

    /**
     * Returns the first index in the last quarter where neither that row nor the one before it is
     * an ad. For example, size 12 scans indices 10 and 11. Without a match, or on any exception,
     * it returns the end of the list.
     */
    private fun getAuthorsPosition(contents: MutableList<ArticleContents>): Int {
        return try {
            for (i in (3 * contents.size / 4) + 1 until contents.size) {
                if (contents[i].assetType != "Ads" && contents[i-1].assetType != "Ads") {
                    return i
                }
            }
            contents.size
        } catch (e: Exception) {
            e.printStackTrace()
            contents.size
        }
    }

    /**
     * Inserts "Ads" rows into the list in place, using one of two modes chosen by
     * MonetizationConfig. Nothing is inserted for ad-free users or an empty list.
     */
    private fun addBannerAds(contents: MutableList<ArticleContents>) {
        if (UserProfile.isAdsFreeExperience || contents.isEmpty()) {
            return
        }
        if (MonetizationConfig.isArticleParagraphAds()) {
            // Interval mode is skipped when the interval is zero or negative, since it would be
            // used as a modulus.
            if (MonetizationConfig.getArticleAdInterval() > 0) {
                var insertedElements = 0
                var foundParagraph = false
                var paraCount = 0
                // indices is evaluated once, so the loop visits only the original rows; adding
                // insertedElements maps each one to its shifted place after earlier ads.
                for (c in contents.indices) {
                    if (contents[c + insertedElements].assetType == "para") {
                        foundParagraph = true
                    }
                    // From the first paragraph on, every row is counted, not just paragraphs. For
                    // example, with interval 3 an ad follows the 3rd, 6th and later counted rows.
                    if (foundParagraph) {
                        paraCount++
                        if (paraCount % MonetizationConfig.getArticleAdInterval() == 0) {
                            contents.add(c + insertedElements + 1,
                                ArticleContents(assetType = "Ads"))
                            insertedElements++
                        }
                    }
                }
            }
        } else {
            // Character mode. After the first paragraph, paragraphs add their content length and
            // every other row adds a flat 250.
            var insertedElements = 0
            var foundParagraph = false
            var charCount = 0
            for (c in contents.indices) {
                if (contents[c + insertedElements].assetType == "para") {
                    foundParagraph = true
                }
                if (foundParagraph) {
                    val contentsObject = contents[c + insertedElements]
                    val nextLength: Int = if (contentsObject.assetType == "para") {
                        contentsObject.content.length
                    } else {
                        250
                    }
                    charCount += nextLength
                    // Insert first ad once 580 characters are reached
                    if (insertedElements == 0 && charCount >= 580) {
                        contents.add(c + insertedElements + 1, ArticleContents(assetType = "Ads"))
                        insertedElements++
                    }
                    // Insert further ads every 776 characters (1164 on tablets)
                    val insertionSpacing = if (contextUtil.isTablet()) {
                        1164
                    } else {
                        776
                    }
                    // For example, on a phone with four 300-character paragraphs, the first ad
                    // follows the second (600 ≥ 580), and the next needs more than 1356, which
                    // 1200 does not reach.
                    if (insertedElements > 0 &&
                        charCount > 580 + insertionSpacing * insertedElements) {
                        contents.add(c + insertedElements + 1, ArticleContents(assetType = "Ads"))
                        insertedElements++
                    }
                }
            }
        }
    }
}
