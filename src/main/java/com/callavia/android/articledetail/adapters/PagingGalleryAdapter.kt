/*
 * Pages for a ViewPager2 paging gallery. Unlike the dynamic adapter, addItems replaces the whole
 * list each time. Every page is an ArticleNestedContentViewHolder bound to its row and the shared
 * view model.
 */
package com.callavia.android.articledetail.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleNestedContentViewHolder

/** Pages of a paging gallery: the selected page shows its article's rows, the others are empty. */
class PagingGalleryAdapter(private val viewModel: ArticleDetailViewModel) :
    RecyclerView.Adapter<ArticleNestedContentViewHolder>() {

    private val items = mutableListOf<ArticleContents>()

    /**
     * Replaces rather than appends, so the caller passes the full page list each time.
     */
    fun addItems(newItems: List<ArticleContents>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ArticleNestedContentViewHolder(parent.context).apply {
            // ViewPager2 requires every page to be MATCH_PARENT in both directions and throws
            // otherwise; the code-built holder gets no such params by itself.
            itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

    override fun onBindViewHolder(holder: ArticleNestedContentViewHolder, position: Int) {
        holder.bindViewHolder(items[position], viewModel)
    }
}
