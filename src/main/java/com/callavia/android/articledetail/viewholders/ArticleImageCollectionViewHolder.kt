package com.callavia.android.articledetail.viewholders

import android.graphics.Rect
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.ImageCollectionAdapter
import com.callavia.android.articledetail.elements.ImageCollectionDialog
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetImageCollectionBinding
import com.callavia.android.utilities.activity

/**
 * The images of a collection as a list or a grid (the header's switch); a tap opens the full-screen
 * gallery at that image. Children load 15 at a time, the next batch when the screen reaches the end.
 */
class ArticleImageCollectionViewHolder(val binding: ArticleAssetImageCollectionBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        val activity = binding.root.activity()
        val adapter = ImageCollectionAdapter { position ->
            ImageCollectionDialog.showFromCollection(
                activity.supportFragmentManager, viewModel.children.value ?: emptyList(), position, viewModel
            )
        }
        binding.rvImageCollection.adapter = adapter
        binding.rvImageCollection.isNestedScrollingEnabled = false
        viewModel.isShowingGrid.observe(activity as LifecycleOwner) { grid ->
            binding.rvImageCollection.layoutManager = if (grid) {
                GridLayoutManager(binding.root.context, 2).apply {
                    // Banners take the whole row.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == 0) 2 else 1
                    }
                }
            } else LinearLayoutManager(binding.root.context)
        }
        viewModel.children.observe(activity as LifecycleOwner) { adapter.addItems(it) }
        if (viewModel.children.value.isNullOrEmpty()) viewModel.loadCollectionData()

        binding.root.viewTreeObserver.addOnScrollChangedListener {
            val visible = Rect()
            if (viewModel.hasMoreChildren && binding.rvImageCollection.getLocalVisibleRect(visible) &&
                visible.bottom >= binding.rvImageCollection.height) viewModel.loadCollectionData()
        }
    }

    override fun updateTextSize() {
    }
}
