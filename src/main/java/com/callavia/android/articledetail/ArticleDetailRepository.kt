package com.callavia.android.articledetail

import com.callavia.android.articledetail.model.Article
import com.callavia.android.search.model.Search

interface ArticleDetailRepository {
    /**
     * This suspends until the article arrives, so it must be called from a coroutine.
     */
    suspend fun getArticle(id: String): Article

    // Without a collection id the search asks for recommended content in the given sections.
    suspend fun getRelatedContent(keys: String, collectionID: String? = null, length: Int = 0): Search
}
