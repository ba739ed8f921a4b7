/*
 * Shows the reading history in a RecyclerView, one card per ArticleHistory, in the order of the
 * list it is given. Each card is filled through bindSavedCard, which the saved-lists adapter also
 * uses, and then gets its share, bookmark and open actions. Toggling a bookmark writes through
 * DbUtil and rebinds only that row. bindSavedCard then reads the bookmark state back from DbUtil
 * to pick the icon.
 */
package com.callavia.android.sections.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.util.Date
import java.util.Locale

/**
 * The reading history, one card per read article (most recent first, as stored): title, source,
 * flag, when it was read, share and bookmark; a tap opens the article again.
 */
class ArticleHistoryAdapter(private val items: List<ArticleHistory>) :
    RecyclerView.Adapter<ArticleHistoryAdapter.HistoryHolder>() {

    class HistoryHolder(val binding: CardHeadlineWithPreviewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HistoryHolder(CardHeadlineWithPreviewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Listeners are set again on every bind, so a recycled holder always acts on the item now at
     * its position.
     */
    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            bindSavedCard(item.id, item.title, item.source, item.flags,
                CustomizationConfig.formatBlockDate(root.context, Date(item.viewedDate)), item.assetType == "video", item.thumbnail)
            shareButton.setOnClickListener { share(item, root.context) }
            saveButton.setOnClickListener {
                DbUtil.toggleBookmark(item)
                // The position is read at click time, not captured at bind time, since the row may
                // have moved since it was bound.
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
            root.setOnClickListener {
                // A null asset type or URL is passed as an empty string, and "article_history" is
                // passed as the source argument.
                openAsset(root.context, item.id, item.assetType ?: "", "article_history", item.url ?: "")
            }
        }
    }

    override fun getItemCount() = items.size
}

/**
 * One saved or read asset's card, as the history and the saved lists show it: colours, title,
 * source, flag, date, play icon for videos, thumbnail and the share and bookmark icons.
 */
internal fun CardHeadlineWithPreviewBinding.bindSavedCard(
    id: String, title: String?, source: String?, flags: String?, date: String?, isVideo: Boolean, thumbnail: String?
) {
    root.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
    titleTextView.text = title
    titleTextView.setTextColor(CustomizationConfig.blockTextColor)
    sourceTextView.text = source
    // Null and empty are treated alike: the view is removed from the layout with GONE rather than
    // left blank.
    sourceTextView.visibility = if (source.isNullOrEmpty()) View.GONE else View.VISIBLE
    sourceTextView.setTextColor(CustomizationConfig.blockTextColor)
    // The flag is upper-cased with the device's default locale.
    flagTextView.text = flags?.uppercase(Locale.getDefault())
    flagTextView.visibility = if (flags.isNullOrEmpty()) View.GONE else View.VISIBLE
    dateTextView.text = date
    dateTextView.setTextColor(CustomizationConfig.blockTextColor)
    playIconImageView.setBackgroundColor(CustomizationConfig.blockAccentColor)
    playIconImageView.visibility = if (isVideo) View.VISIBLE else View.GONE
    imageView.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(root.context, true)
    // Without a thumbnail the bundled default image is set; otherwise Picasso loads the URL into
    // the view.
    if (thumbnail.isNullOrEmpty()) imageView.setImageResource(R.drawable.default_image)
    else Picasso.get().load(thumbnail).into(imageView)
    shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
    saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
    // The icon is chosen from DbUtil at bind time, which is why the click handlers call
    // notifyItemChanged after toggling.
    saveButton.setImageResource(if (DbUtil.isBookmarked(id)) R.drawable.bookmark_fill else R.drawable.bookmark)
}
