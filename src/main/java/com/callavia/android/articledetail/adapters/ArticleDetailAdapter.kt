/*
 * Turns each ArticleContents row into a view type from its assetType, creates the matching holder
 * and binds it. Apart from banners, holders are bound through ArticleContentViewHolder. The class
 * is open: ArticleDetailDynamicAdapter adds its own types and falls back to these methods through
 * super for everything else.
 */
package com.callavia.android.articledetail.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.*
import com.callavia.android.databinding.*
import com.callavia.android.feed.viewholders.BannerViewHolder

/**
 * The rows of an article, by the assetType that ArticleDetailViewModel.buildContent gives them.
 * Body items that name an asset (image, video, audio, embedded html…) load it in an ArticleChildView;
 * every other body item is text.
 */
open class ArticleDetailAdapter(
    protected val contents: List<ArticleContents>,
    protected val viewModel: ArticleDetailViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids for this adapter; the dynamic subclass uses 20 and up, so the two ranges never
     * overlap. FOOTER has no branch in onCreateViewHolder and so gets the text holder.
     */
    companion object {
        const val TEXT = 0
        const val HEADER = 1
        const val SLIDER = 2
        const val CHILD = 3
        const val RELATED = 4
        const val RELATED_CONTENT = 5
        const val IMAGE_COLLECTION = 6
        const val AD = 7
        const val NOTIFICATION_PROMPT = 8
        const val AUTHORS = 9
        const val FOOTER = 10
        /**
         * A text-like assetType stays a TEXT row even when it carries an assetId.
         */
        private val TEXT_TYPES = listOf("para", "text", "list", "html_table", "subhead", "title")
    }

    override fun getItemCount() = contents.size

    override fun getItemViewType(position: Int): Int {
        val item = contents[position]
        // Unlisted types are decided by assetId. For example, "image" with id "123" becomes CHILD,
        // "para" with id "123" stays TEXT, and "image" with an empty id is TEXT too.
        return when (item.assetType) {
            "article_header" -> HEADER
            "article_children", "collection" -> SLIDER
            "related", "box", "collection_summary", "collection_summary_thumb" -> RELATED
            "related_content" -> RELATED_CONTENT
            "image_collection" -> IMAGE_COLLECTION
            "Ads" -> AD
            "notification_prompt" -> NOTIFICATION_PROMPT
            "authors" -> AUTHORS
            "footer" -> FOOTER
            else -> if (item.assetId.isNotEmpty() && item.assetType !in TEXT_TYPES) CHILD else TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Every type without its own branch, TEXT and FOOTER included, gets an
        // ArticleTextViewHolder.
        return when (viewType) {
            HEADER -> ArticleHeaderViewHolder(ArticleAssetHeaderBinding.inflate(inflater, parent, false))
            SLIDER -> ArticleSliderViewHolder(ArticleAssetSliderBinding.inflate(inflater, parent, false))
            CHILD -> ArticleChildViewHolder(ArticleItemChildBinding.inflate(inflater, parent, false))
            RELATED -> ArticleRelatedViewHolder(ArticleAssetRelatedBinding.inflate(inflater, parent, false))
            RELATED_CONTENT -> ArticleRelatedContentViewHolder(ArticleAssetRelatedContentBinding.inflate(inflater, parent, false))
            IMAGE_COLLECTION -> ArticleImageCollectionViewHolder(ArticleAssetImageCollectionBinding.inflate(inflater, parent, false))
            AD -> BannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            NOTIFICATION_PROMPT -> ArticleNotificationPromptViewHolder(ArticleAssetNotificationPromptsBinding.inflate(inflater, parent, false))
            AUTHORS -> ArticleAuthorsViewHolder(ArticleAssetAuthorsBinding.inflate(inflater, parent, false))
            else -> ArticleTextViewHolder(ArticleAssetTextBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = contents[position]
        // The banner is matched by holder class before any cast, since it is bound with the
        // article ad unit rather than contents. Every other holder must implement
        // ArticleContentViewHolder, or the cast throws.
        when {
            holder is BannerViewHolder -> holder.bindViewHolder(MonetizationConfig.getArticleAdUnit())
            // The footer is the configured HTML shown as a text row.
            getItemViewType(position) == FOOTER -> (holder as ArticleContentViewHolder)
                .bindViewHolder(ArticleContents(content = CustomizationConfig.articleFooterContent), viewModel)
            else -> (holder as ArticleContentViewHolder).bindViewHolder(item, viewModel)
        }
    }
}
