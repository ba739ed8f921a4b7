/*
 * Binds the main article's header. bindViewHolder observes mainArticleLoaded and textSize with the
 * activity as lifecycle owner. Each observer returned by observeInPlaceOf is kept and passed back
 * on the next bind, so a reused holder hands over its previous registration. When the article
 * arrives, the text fields, date and colours are filled in and the cover or grid switch is chosen.
 */
package com.callavia.android.articledetail.viewholders

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetHeaderBinding
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The article's headline, section, date and byline, with its single child (the lead image, video…)
 * as cover; an image collection gets the grid/list switch instead.
 */
class ArticleHeaderViewHolder(val binding: ArticleAssetHeaderBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private var articleObserver: Observer<Article>? = null
    private var textSizeObserver: Observer<Int>? = null

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        val owner = binding.root.activity()
        // The whole header is filled in only when an article value arrives, not from the row's
        // contents.
        articleObserver = viewModel.mainArticleLoaded.observeInPlaceOf(articleObserver, owner) { article ->
            with(binding) {
                tvTitle.text = article.title
                tvTitle.isVisible = !article.hideHeadlines
                tvByline.text = article.byline
                tvByline.isVisible = article.byline.isNotEmpty()
                tvSection.text = article.sectionTags.firstOrNull() ?: ""
                tvSection.isVisible = article.sectionTags.isNotEmpty()
                tvDate.text = try {
                    // The pattern expects an ISO offset such as +02:00 or Z. An empty or malformed
                    // startTime, or a null parse result caught through !!, leaves the date blank.
                    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(article.startTime)!!
                    CustomizationConfig.formatBlockDate(root.context, date)
                } catch (e: Exception) {
                    ""
                }
                listOf(tvTitle, tvByline, tvSection, tvDate).forEach { it.setTextColor(viewModel.getMainTextColor()) }
                // The slider is always hidden in this header.
                fcSlider.isVisible = false
                ivGrid.isVisible = article.isImageCollection
                // The listener is set even when the grid switch is hidden.
                ivGrid.setOnClickListener { viewModel.toggleShowingGrid() }
                // Only a single child becomes the cover. For example, two children show no cover,
                // and a collection of one image counts as an image collection, so it gets the grid
                // switch instead.
                childCover.isVisible = article.children.size == 1 && !article.isImageCollection
                if (childCover.isVisible) childCover.setData(viewModel, article.children[0].id)
            }
            updateTextSize()
        }
        // Text size changes resize the header without waiting for a new article value.
        textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, owner) { updateTextSize() }
    }

    override fun updateTextSize() {
        binding.tvTitle.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(22))
        binding.tvByline.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12))
        binding.tvDate.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12))
        binding.tvSection.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12))
    }
}
