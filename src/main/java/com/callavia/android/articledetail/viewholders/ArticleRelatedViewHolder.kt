/*
 * Renders an embedded related-article block, with a title and HTML content coloured from
 * CustomizationConfig and tappable links. Both texts resize whenever the view model's textSize
 * changes.
 */
package com.callavia.android.articledetail.viewholders

import android.text.Html
import android.text.method.LinkMovementMethod
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetRelatedBinding
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf

class ArticleRelatedViewHolder(val binding: ArticleAssetRelatedBinding) : RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private var textSizeObserver: Observer<Int>? = null

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        updateTextSize()

        binding.tvTitle.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
        binding.root.setBackgroundColor(CustomizationConfig.articleEmbeddedBgColor)
        binding.tvContent.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
        binding.tvContent.setLinkTextColor(CustomizationConfig.articleLinkColor)
        // Without LinkMovementMethod, the links in the parsed HTML are drawn but do not respond to
        // taps.
        binding.tvContent.movementMethod = LinkMovementMethod.getInstance()

        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks instead of blank
        // lines.
        binding.tvContent.text = Html.fromHtml(contents.content, Html.FROM_HTML_MODE_COMPACT)
        binding.tvTitle.text = contents.title

        // The observer lasts as long as the activity; a rebind replaces this holder's one.
        textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, binding.root.activity()) {
            updateTextSize()
        }
    }

    override fun updateTextSize() {
        // The title gets getFontValue(18) and the content the default value, the same pairing as
        // the header and row titles in the related-content block.
        binding.tvTitle.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(18))
        binding.tvContent.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue())
    }
}
