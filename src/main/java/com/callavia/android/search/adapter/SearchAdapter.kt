/*
 * Shows search results in a RecyclerView, using one of two card layouts depending on whether a
 * result has a preview image. Lists passed to setItems are diffed in the background by
 * AsyncListDiffer. Every count, view-type and bind lookup reads differ.currentList, so all three
 * agree on the last applied list. Binding fills in the text, wires the share and bookmark buttons
 * to DbUtil, and applies CustomizationConfig colors unless whereFrom is "liked_author". Tapping a
 * card calls openAsset with the item's id, type and whereFrom.
 */
package com.callavia.android.search.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.databinding.CardHeadlineWithPreviewBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.search.model.SearchItem
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * whereFrom is fixed for the adapter's lifetime, so every card it binds is themed the same way,
 * and the same value is forwarded to openAsset.
 */
class SearchAdapter(private val whereFrom: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows are matched by id. Whether a changed item is rebound depends on how SearchItem defines
     * ==.
     */
    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<SearchItem>() {
        override fun areItemsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
            oldItem == newItem
    })

    /**
     * The diff runs off the main thread, so currentList and getItemCount still reflect the
     * previous list until it finishes and dispatches updates.
     */
    fun setItems(items: List<SearchItem>) {
        differ.submitList(items)
    }

    // 0 = no preview image, 1 = with preview image
    override fun getItemViewType(position: Int): Int {
        // An empty previewUrl gives 0 and any non-empty string gives 1, even if the image later
        // fails to load.
        return if (differ.currentList[position].previewUrl.isEmpty()) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Only 0 selects the plain card; every other viewType gets the preview layout, matching
        // the two values getItemViewType returns.
        return if (viewType == 0) {
            SearchNoPreviewHolder(CardHeadlineBinding.inflate(layoutInflater, parent, false))
        } else
            SearchPreviewHolder(CardHeadlineWithPreviewBinding.inflate(layoutInflater, parent, false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The listeners set below capture this item, so a click acts on what was bound here until
        // the holder is rebound.
        val searchItem = differ.currentList[position]

        when (holder) {
            is SearchNoPreviewHolder -> {
                with(holder.binding) {
                    titleTextView.text = searchItem.title
                    // A type of "article" is shown as "Article"; an empty type stays empty.
                    sourceTextView.text = searchItem.type.replaceFirstChar { it.uppercase() }
                    // The month abbreviation follows the device's default locale. A new formatter
                    // is created on each bind.
                    dateTextView.text = String.format(
                        root.context.getString(R.string.published_s),
                        SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(searchItem.date),
                    )
                    flagTextView.visibility = View.GONE

                    shareButton.setOnClickListener { share(searchItem, root.context) }
                    // The icon shows the stored bookmark state at bind time.
                    saveButton.setImageResource(
                        if (DbUtil.isBookmarked(searchItem.id)) R.drawable.bookmark_fill
                        else R.drawable.bookmark
                    )
                    // After toggling, the state is read back from DbUtil rather than flipped
                    // locally, so the icon matches what was stored.
                    saveButton.setOnClickListener {
                        DbUtil.toggleBookmark(searchItem)
                        saveButton.setImageResource(
                            if (DbUtil.isBookmarked(searchItem.id)) R.drawable.bookmark_fill
                            else R.drawable.bookmark
                        )
                    }

                    // Outside the "liked_author" screen, the layout's own colors are overridden
                    // with the configured block colors.
                    if (whereFrom != "liked_author") {
                        shareButton.imageTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                        saveButton.imageTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)

                        root.backgroundTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
                        titleTextView.setTextColor(CustomizationConfig.blockTextColor)
                        dateTextView.setTextColor(CustomizationConfig.blockTextColor)
                        sourceTextView.setTextColor(CustomizationConfig.blockTextColor)
                    }
                }
            }

            is SearchPreviewHolder -> {
                with(holder.binding) {
                    titleTextView.text = searchItem.title
                    sourceTextView.text = searchItem.type.replaceFirstChar { it.uppercase() }
                    dateTextView.text = String.format(
                        root.context.getString(R.string.published_s),
                        SimpleDateFormat(
                            "MMM dd, yyyy",
                            Locale.getDefault()
                        ).format(searchItem.date),
                    )
                    // Both visibilities are set explicitly because recycled holders keep whatever
                    // state the previous item left.
                    playIconImageView.visibility =
                        if (searchItem.isVideo) View.VISIBLE
                        else View.GONE
                    playIconImageView.setBackgroundColor(CustomizationConfig.blockAccentColor)

                    // Picasso loads the image asynchronously. Loading into the same ImageView
                    // replaces any earlier request, so a recycled card does not receive the old
                    // item's image.
                    Picasso.get().load(searchItem.previewUrl).into(imageView)
                    imageView.shapeAppearanceModel =
                        CustomizationConfig.getThumbShapeAppearanceModel(root.context, true)
                    flagTextView.visibility = View.GONE

                    // This branch passes the activity found from root, while the plain card passes
                    // root.context.
                    shareButton.setOnClickListener { share(searchItem, root.activity()) }
                    saveButton.setImageResource(
                        if (DbUtil.isBookmarked(searchItem.id)) R.drawable.bookmark_fill
                        else R.drawable.bookmark
                    )
                    saveButton.setOnClickListener {
                        DbUtil.toggleBookmark(searchItem)
                        saveButton.setImageResource(
                            if (DbUtil.isBookmarked(searchItem.id)) R.drawable.bookmark_fill
                            else R.drawable.bookmark
                        )
                    }

                    if (whereFrom != "liked_author") {
                        shareButton.imageTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
                        saveButton.imageTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)

                        root.backgroundTintList =
                            ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
                        titleTextView.setTextColor(CustomizationConfig.blockTextColor)
                        dateTextView.setTextColor(CustomizationConfig.blockTextColor)
                        sourceTextView.setTextColor(CustomizationConfig.blockTextColor)
                    }
                }

            }
        }

        // Set for both holder types after the when, so every card opens its item the same way.
        holder.itemView.setOnClickListener {
            openAsset(holder.itemView.context, searchItem.id, searchItem.type, whereFrom)
        }
    }

    /**
     * Counts the last applied list, not one still being diffed.
     */
    override fun getItemCount(): Int = differ.currentList.size

    /**
     * The binding is exposed so onBindViewHolder can set the card's views directly.
     */
    inner class SearchPreviewHolder(val binding: CardHeadlineWithPreviewBinding) :
        RecyclerView.ViewHolder(binding.root)

    inner class SearchNoPreviewHolder(val binding: CardHeadlineBinding) :
        RecyclerView.ViewHolder(binding.root)
}
