/*
 * Binds the head of a dynamic collection. When not nested, it reads the main article. When nested,
 * it finds the gallery item whose id equals the row's assetId among moreArticle's fully loaded
 * items. If the item is not found, the title falls back to the row's title, and the byline and
 * summary are empty. There is no text-size observer, so sizes change only on bind or when
 * updateTextSize is called from outside.
 */
package com.callavia.android.articledetail.viewholders

import android.text.Html
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleDynamicAssetHeaderBinding
import com.callavia.android.db.Prefs

/**
 * The head of a dynamic collection, or in a gallery (isNested) the head of the item shown, found
 * among the collection's loaded items by the row's asset id.
 */
class ArticleDynamicHeaderViewHolder(val binding: ArticleDynamicAssetHeaderBinding, private val isNested: Boolean) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        val article = if (isNested) {
            // The lookup returns null if moreArticle or its dynamic model is absent or if no
            // loaded item has that id.
            viewModel.moreArticle?.dynamicContentModel?.fullContentModels?.firstOrNull { it.id == contents.assetId }
        } else viewModel.mainArticleLoaded.value
        with(binding) {
            tvTitle.text = article?.title ?: contents.title
            // A missing article counts as not hiding its headline, so the fallback title stays
            // visible.
            tvTitle.isVisible = article?.hideHeadlines != true
            tvByline.text = article?.byline ?: ""
            tvSummary.text = Html.fromHtml(article?.summary ?: "", Html.FROM_HTML_MODE_COMPACT)
            // The summary never shows inside a gallery, and when not nested it is hidden if the
            // HTML renders to no text.
            tvSummary.isVisible = !isNested && tvSummary.text.isNotEmpty()
            // Colour comes from the collection setting, not the view model's main text colour used
            // by the other article headers.
            listOf(tvTitle, tvByline, tvSummary).forEach { it.setTextColor(CustomizationConfig.collectionTextColor) }
        }
        updateTextSize()
    }

    override fun updateTextSize() {
        // Title is sized from 22, byline from 12, and summary from Prefs' default base.
        binding.tvTitle.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(22))
        binding.tvByline.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12))
        binding.tvSummary.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue())
    }
}
