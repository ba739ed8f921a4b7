/*
 * Binds a text-only row that shows either a title or an HTML body, never both, and keeps its text
 * sizes in step with the view model's text size setting.
 */
package com.callavia.android.articledetail.viewholders

import android.text.Html
import android.text.method.LinkMovementMethod
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetTextBinding
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf

class ArticleTextViewHolder(val binding: ArticleAssetTextBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    /**
     * Kept so that a rebind replaces its previous observer rather than adding another.
     */
    private var textSizeObserver: Observer<Int>? = null

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {

        with(binding) {
            updateTextSize()

            tvTitle.setTextColor(viewModel.getMainTextColor())

            tvContent.setLinkTextColor(CustomizationConfig.articleLinkColor)
            tvContent.setTextColor(viewModel.getMainTextColor())

            // The two views are mutually exclusive. A non-empty title shows only the title, and an
            // empty title shows only the body.
            tvTitle.isVisible = contents.title.isNotEmpty()
            tvContent.isVisible = contents.title.isEmpty()

            tvTitle.text = contents.title
            // An empty content falls back to the byline, parsed as compact HTML. Both empty gives
            // an empty, visible body when the title is also empty.
            tvContent.text =
                Html.fromHtml(contents.content.ifEmpty { contents.byline }, Html.FROM_HTML_MODE_COMPACT)
            tvContent.linksClickable = true
            // The movement method makes links in the parsed HTML respond to taps.
            tvContent.movementMethod = LinkMovementMethod()

            // Observer is tied to the activity's lifecycle; a rebind replaces this holder's one.
            textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, root.activity()) {
                updateTextSize()
            }
        }
    }

    /**
     * Title uses the 18-based font value and the body uses `getFontValue`'s default. The unit
     * comes from `Prefs.getTypedValue`.
     */
    override fun updateTextSize() {
        with(binding) {
            tvTitle.setTextSize(
                Prefs.getTypedValue(),
                Prefs.getFontValue(18)
            )
            tvContent.setTextSize(
                Prefs.getTypedValue(),
                Prefs.getFontValue()
            )
        }
    }
}
