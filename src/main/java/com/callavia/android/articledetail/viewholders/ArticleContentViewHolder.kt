package com.callavia.android.articledetail.viewholders

import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents

/** A row of the article screen: bound from its contents, and resized when the text size changes. */
interface ArticleContentViewHolder {
    fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel)
    /**
     * This is called when the reader changes the text size; rows with fixed text leave it empty.
     */
    fun updateTextSize()
}
