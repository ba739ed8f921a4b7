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
import com.callavia.android.db.model.Bookmark
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share

/**
 * The saved assets of the selected list: title, type, date, share and bookmark; a tap opens the
 * asset. Un-saving a row only changes its icon; the list is rebuilt on the next visit.
 */
class BookmarkAdapter(private val bookmarks: List<Bookmark>) :
    RecyclerView.Adapter<BookmarkAdapter.BookmarkHolder>() {

    class BookmarkHolder(val binding: CardHeadlineWithPreviewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookmarkHolder(CardHeadlineWithPreviewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: BookmarkHolder, position: Int) {
        val item = bookmarks[position]
        with(holder.binding) {
            root.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
            titleTextView.text = item.title
            titleTextView.setTextColor(CustomizationConfig.blockTextColor)
            sourceTextView.text = item.contentType?.replaceFirstChar { it.uppercase() }
            sourceTextView.setTextColor(CustomizationConfig.blockTextColor)
            flagTextView.visibility = View.GONE
            dateTextView.text = item.timeStamp
            dateTextView.setTextColor(CustomizationConfig.blockTextColor)
            playIconImageView.setBackgroundColor(CustomizationConfig.blockAccentColor)
            playIconImageView.visibility = if (item.contentType?.contains("video") == true) View.VISIBLE else View.GONE
            imageView.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(root.context, true)
            if (item.previewUrl.isNullOrEmpty()) imageView.setImageResource(R.drawable.default_image)
            else Picasso.get().load(item.previewUrl).into(imageView)

            shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            shareButton.setOnClickListener { share(item, root.context) }
            saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            saveButton.setImageResource(if (DbUtil.isBookmarked(item.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
            saveButton.setOnClickListener {
                DbUtil.toggleBookmark(item)
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
            root.setOnClickListener {
                openAsset(root.context, item.id, item.contentType ?: "", "bookmarks", item.mediaUrl ?: "")
            }
        }
    }

    override fun getItemCount() = bookmarks.size
}
