package com.callavia.android.articledetail.viewholders

import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleDynamicAssetSeriesLoadmoreBinding

/** Asks for the next items of a dynamic collection; they are added below the ones shown. */
class ArticleSeriesLoadMoreViewHolder(val binding: ArticleDynamicAssetSeriesLoadmoreBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The listener is set on every bind, so a recycled button loads its current asset.
        // loadMore = true adds items below rather than reloading.
        binding.bLoadMore.setOnClickListener { viewModel.loadArticle(contents.assetId, loadMore = true) }
    }

    override fun updateTextSize() {
    }
}
