/*
 * The timestamp comes from the dynamic collection the view model holds in moreArticle. The button
 * reloads the asset from scratch, not as a load-more.
 */
package com.callavia.android.articledetail.viewholders

import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleDynamicAssetSeriesRefreshBinding
import com.callavia.android.search.model.SearchItem

/** When a series was last updated (its newest item), with a button that loads it again. */
class ArticleSeriesRefreshViewHolder(val binding: ArticleDynamicAssetSeriesRefreshBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Null when there is no collection or it has no items; the label is then blank, which also
        // clears text left by a recycled row.
        val newest = viewModel.moreArticle?.dynamicContentModel?.shortContentModels?.maxByOrNull { it.updateTime }
        binding.tvTimestamp.text = newest?.let {
            // A SearchItem is built only to reuse its getTimeStamp formatting, with updateTime
            // passed in both time positions.
            SearchItem(it.id, it.title, it.type, it.updateTime, it.url, it.summary, it.updateTime, it.previewUrl)
                .getTimeStamp(binding.root.context)
        } ?: ""
        binding.tvTimestamp.setTextColor(CustomizationConfig.collectionTextColor)
        binding.refreshButton.setOnClickListener { viewModel.loadArticle(contents.assetId) }
    }

    override fun updateTextSize() {
    }
}
