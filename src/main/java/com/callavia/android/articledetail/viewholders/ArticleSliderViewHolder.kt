/*
 * Binds a ViewPager2 row with one page per child id and shows the selected child's article text in
 * a shared area below the pager. The pager's adapter gives each page's child view an id and a
 * listener. Articles that child views deliver through the listener are stored in `articles`, and
 * the one for the current page is shown at once. Page changes stop audio and video, then look up
 * the new page's article in that list. `updateTextSize` runs on bind, on each `setContent` and
 * whenever the view model's text size changes.
 */
package com.callavia.android.articledetail.viewholders

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetSliderBinding
import com.callavia.android.databinding.ArticleItemChildBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.VideoPlayer
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.removeNewLineFromString

class ArticleSliderViewHolder(val binding: ArticleAssetSliderBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    /**
     * Copied from the view model's `moreArticle.hideDetails` on each bind. It picks the height cap
     * in `updateTextSize` and suppresses the bold title prefix in `setContent`.
     */
    private var hideHeadlines = false
    /**
     * Articles delivered by child views since the last bind, in arrival order; onPageSelected
     * searches it by id, so a page whose article has not arrived yet shows the previous content.
     */
    internal val articles = mutableListOf<Article>()
    /**
     * Kept so that the next bind can unregister it.
     */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    private var textSizeObserver: Observer<Int>? = null

    private class ChildHolder(val binding: ArticleItemChildBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Builds one full-size page per entry of `items`, which are child ids. The listener is passed
     * to each page's child view.
     */
    private class ChildAdapter(val items: List<String>, val viewModel: ArticleDetailViewModel, val listener: (Article) -> Unit) :
        RecyclerView.Adapter<ChildHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildHolder {
            val binding =
                ArticleItemChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // ViewPager2 takes only pages that fill it.
            binding.root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return ChildHolder(binding)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ChildHolder, position: Int) {
            holder.binding.childView.setData(viewModel, items[position], listener)
        }
    }

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        binding.apply {

            // A null `moreArticle` counts as not hidden.
            hideHeadlines = viewModel.moreArticle?.hideDetails ?: false

            // Runs after `hideHeadlines` is set, because the content height cap depends on it.
            updateTextSize()

            tvTitle.text = contents.title

            tvTitle.setTextColor(viewModel.getMainTextColor())
            // The title shows only when the asset type is "collection".
            tvTitle.isVisible = contents.assetType == "collection"

            tvContent.movementMethod = LinkMovementMethod()
            tvContent.setLinkTextColor(CustomizationConfig.articleLinkColor)
            tvContent.setTextColor(CustomizationConfig.articleTextColor)
            tvChildByline.setLinkTextColor(CustomizationConfig.articleLinkColor)

            val holder = this@ArticleSliderViewHolder
            // Emptied so that articles from the previous bind cannot match this bind's children.
            holder.articles.clear()

            vpChildren.adapter = ChildAdapter(contents.children, viewModel) { article ->
                holder.articles.add(article)
                // Only the current page's article is shown right away; others wait in `articles`
                // until their page is selected.
                if (article.id == contents.children[vpChildren.currentItem]) {
                    setContent(viewModel, article, contents.assetType == "article_children")

                }
            }

            // The last bind's callback reads that bind's children, so it is removed first.
            pageCallback?.let { vpChildren.unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    // Media started from the previous page is stopped before the new page's text
                    // replaces it.
                    AudioNotification.dismissNotification(root.context)
                    VideoPlayer.releasePlayer()

                    // Duplicates are not removed, so every match calls `setContent` and the last
                    // one added wins.
                    holder.articles.forEach {
                        if (it.id == contents.children[position]) {
                            setContent(viewModel, it, contents.assetType == "article_children")
                        }
                    }
                }
            }.also { vpChildren.registerOnPageChangeCallback(it) }
            // Keeps up to four pages on each side bound, so their child views can deliver articles
            // before the user reaches them.
            vpChildren.offscreenPageLimit = 4

            indicator.attachToPager(vpChildren)

            // Tied to the activity's lifecycle rather than this holder; a rebind replaces this
            // holder's observer.
            textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, root.activity()) {
                updateTextSize()
            }
        }
    }

    /**
     * Fills the shared text area under the pager for one child article. When content is hidden,
     * the byline keeps whatever it last showed.
     */
    internal fun setContent(viewModel: ArticleDetailViewModel, article: Article, isTop: Boolean) {

        if (viewModel.moreArticle?.hideDetails == true || article.type == "html") {
            binding.tvContent.isVisible = false
        } else {
            with(binding) {
                tvContent.isVisible = true

                // `isTop` is true for the "article_children" asset type. With it, or with hidden
                // headlines, the HTML content is shown without the big bold title prefix.
                if (hideHeadlines || isTop)
                    tvContent.text = article.contentAsHtml
                else
                    tvContent.text = Html.fromHtml(
                        "<big><b>" + article.title + "</b></big><br><br>" + article.contentAsString,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                tvChildByline.text = article.byline.removeNewLineFromString()
                updateTextSize()

                // The same TextView shows every page's text, so it is scrolled back to the top for
                // each new article.
                tvContent.scrollTo(0, 0)
            }
        }
    }

    override fun updateTextSize() {
        binding.tvTitle.setTextSize(
            Prefs.getTypedValue(),
            Prefs.getFontValue(18)
        )
        binding.tvContent.setTextSize(
            Prefs.getTypedValue(),
            Prefs.getFontValue(14)
        )
        binding.tvChildByline.setTextSize(
            Prefs.getTypedValue(),
            Prefs.getFontValue(10)
        )
        // Caps content height at this many lines of the 14-based font value. For example, a value
        // of 14 gives 98 dp (7 lines) or 91 dp (6.5 lines), converted to pixels.
        val lines = if (hideHeadlines) 6.5f else 7f

        binding.tvContent.maxHeight =
            (Prefs.getFontValue(14) * lines).dpToPx(binding.root.context)
    }
}
