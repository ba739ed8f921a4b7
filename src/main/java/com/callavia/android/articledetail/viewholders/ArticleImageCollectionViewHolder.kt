/*
 * Shows a collection's images in a RecyclerView inside the article list. Each bind creates a new
 * ImageCollectionAdapter, whose taps open ImageCollectionDialog with the view model's current
 * children. isShowingGrid swaps between a two-column grid and a list. The children LiveData feeds
 * the adapter, the first load starts when no children are present, and later loads come from a
 * scroll listener that watches for the end of the list.
 */
package com.callavia.android.articledetail.viewholders

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.ImageCollectionAdapter
import com.callavia.android.articledetail.elements.ImageCollectionDialog
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetImageCollectionBinding
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf

/**
 * The images of a collection as a list or a grid (the header's switch); a tap opens the full-screen
 * gallery at that image. Children load 15 at a time, the next batch when the screen reaches the end.
 */
class ArticleImageCollectionViewHolder(val binding: ArticleAssetImageCollectionBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private var gridObserver: Observer<Boolean>? = null
    private var childrenObserver: Observer<List<Article>>? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        val activity = binding.root.activity()
        // The dialog reads viewModel.children at tap time, so it sees every page loaded so far.
        val adapter = ImageCollectionAdapter { position ->
            ImageCollectionDialog.showFromCollection(
                activity.supportFragmentManager, viewModel.children.value ?: emptyList(), position, viewModel
            )
        }
        binding.rvImageCollection.adapter = adapter
        // The outer article list does the scrolling, so paging below listens to the view tree's
        // scroll changes rather than this list's own.
        binding.rvImageCollection.isNestedScrollingEnabled = false
        gridObserver = viewModel.isShowingGrid.observeInPlaceOf(gridObserver, activity) { grid ->
            binding.rvImageCollection.layoutManager = if (grid) {
                GridLayoutManager(binding.root.context, 2).apply {
                    // Banners take the whole row.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // With view type 0 spanning both columns, a banner at position 0 fills its
                        // row and the images after it pair up two per row.
                        override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == 0) 2 else 1
                    }
                }
            } else LinearLayoutManager(binding.root.context)
        }
        childrenObserver = viewModel.children.observeInPlaceOf(childrenObserver, activity) { adapter.addItems(it) }
        // Only an empty or missing list starts a load here; later pages come from the scroll
        // listener.
        if (viewModel.children.value.isNullOrEmpty()) viewModel.loadCollectionData()

        // The window keeps the listener, so it is added once, not on every bind.
        if (scrollListener == null) scrollListener = ViewTreeObserver.OnScrollChangedListener {
            // getLocalVisibleRect is false when the list is entirely off screen. When the visible
            // rect's bottom reaches the list height, the list's last row is on screen. For
            // example, a list 3000px tall loads more only once visible.bottom reaches 3000. The
            // listener holds the view model and binding from the first bind.
            val visible = Rect()
            if (viewModel.hasMoreChildren && binding.rvImageCollection.getLocalVisibleRect(visible) &&
                visible.bottom >= binding.rvImageCollection.height) viewModel.loadCollectionData()
        }.also { binding.root.viewTreeObserver.addOnScrollChangedListener(it) }
    }

    /**
     * No text of its own to resize.
     */
    override fun updateTextSize() {
    }
}
