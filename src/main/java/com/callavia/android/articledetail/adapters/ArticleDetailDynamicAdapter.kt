/*
 * Adapter for dynamic collections. It keeps its own growing list of rows, which the private
 * constructor also hands to the base class as its contents, so the base's getItemCount and
 * onBindViewHolder read the same list that addItems extends. Collection-specific assetTypes map to
 * view types 20 to 26, and anything else falls back to the base adapter. isNested is passed only
 * to the dynamic header holders.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.*
import com.callavia.android.databinding.*

/**
 * The rows of a dynamic collection (series, timeline, galleries) and of the articles nested in its
 * galleries (isNested: their headers show the nested article rather than the collection). Later
 * pages are added to the rows already shown.
 */
class ArticleDetailDynamicAdapter private constructor(
    private val isNested: Boolean,
    viewModel: ArticleDetailViewModel,
    private val items: MutableList<ArticleContents>
) : ArticleDetailAdapter(items, viewModel) {

    // Starts with an empty list; rows arrive only through addItems.
    constructor(isNested: Boolean, viewModel: ArticleDetailViewModel) : this(isNested, viewModel, mutableListOf())

    companion object {
        const val DYNAMIC_HEADER = 20
        const val SERIES_ITEM = 21
        const val UPDATE_TIME = 22
        const val LOAD_MORE = 23
        const val PAGING_GALLERY = 24
        const val NESTED = 25
        const val EMPTY = 26
    }

    // A row already shown is identified by its kind, asset and text; the paging gallery is one
    // row whose pages follow the selected item.
    private fun ArticleContents.key() =
        if (assetType == "paging_gallery") assetType else listOf(assetType, assetId, title, content).joinToString("|")

    // Each page of results is appended: the old load-more row is removed, new rows are
    // deduplicated against the rows already present, and the whole list is redrawn.
    fun addItems(newItems: List<ArticleContents>) {
        // Without this, the old load-more key would match the new page's load-more row, which
        // would be dropped, leaving the old button in the middle of the list.
        items.removeAll { it.assetType == "series_load_more" }
        // Keys are taken before the append, so two equal rows within the same newItems batch are
        // both added. A second paging_gallery row is always dropped, because all such rows share
        // one key.
        val shown = items.map { it.key() }.toSet()
        items.addAll(newItems.filter { it.key() !in shown })
        // A full refresh; no positions are reported for the appended range.
        notifyDataSetChanged()
    }

    // An assetType of "none" without an asset id is an EMPTY placeholder, while with an id it is
    // drawn as a series item.
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.assetType) {
            "article_dynamic_header", "article_vertical_gallery_dynamic_header" -> DYNAMIC_HEADER
            "timeline_article", "series_article", "timeline_image", "series_image",
            "timeline_short", "series_short" -> SERIES_ITEM
            "none" -> if (item.assetId.isEmpty()) EMPTY else SERIES_ITEM
            "series_update_time" -> UPDATE_TIME
            "series_load_more" -> LOAD_MORE
            "paging_gallery" -> PAGING_GALLERY
            "vertical_gallery" -> NESTED
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            DYNAMIC_HEADER -> ArticleDynamicHeaderViewHolder(ArticleDynamicAssetHeaderBinding.inflate(inflater, parent, false), isNested)
            SERIES_ITEM -> ArticleCollectionSeriesArticleHolder(ArticleDynamicSeriesLayoutBinding.inflate(inflater, parent, false))
            UPDATE_TIME -> ArticleSeriesRefreshViewHolder(ArticleDynamicAssetSeriesRefreshBinding.inflate(inflater, parent, false))
            LOAD_MORE -> ArticleSeriesLoadMoreViewHolder(ArticleDynamicAssetSeriesLoadmoreBinding.inflate(inflater, parent, false))
            PAGING_GALLERY -> ArticleCollectionPagingGalleryViewPagerHolder(PagingGalleryBinding.inflate(inflater, parent, false))
            // Both nested galleries and empty rows use the code-built nested holder, which has no
            // inflated binding.
            NESTED, EMPTY -> ArticleNestedContentViewHolder(parent.context)
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
}
