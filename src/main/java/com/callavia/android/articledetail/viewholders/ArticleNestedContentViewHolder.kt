/*
 * Shows an article's nested rows inside one row of the outer list. The holder's view is a vertical
 * RecyclerView built in code, and each bind gives it a new ArticleDetailDynamicAdapter, created
 * with true and filled with the contents' forwardContent.
 */
package com.callavia.android.articledetail.viewholders

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.ArticleDetailDynamicAdapter
import com.callavia.android.articledetail.model.ArticleContents

/** The rows of an article shown inside a gallery (its forwardContent); empty when there are none. */
class ArticleNestedContentViewHolder(context: Context) :
    RecyclerView.ViewHolder(RecyclerView(context).apply {
        /**
         * Full width, while the height wraps the nested rows, so the row grows to fit all of them.
         */
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutManager = LinearLayoutManager(context)
    }), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        (itemView as RecyclerView).adapter = ArticleDetailDynamicAdapter(true, viewModel).also {
            it.addItems(contents.forwardContent ?: emptyList())
        }
    }

    override fun updateTextSize() {
    }
}
