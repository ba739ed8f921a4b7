/*
 * Fills a feed row with a horizontally scrolling strip of saved bookmarks. Binding the outer
 * holder reads the bookmarks from DbUtil, keeps at most eight of them in reversed order and hands
 * that list to a fresh BookmarkHorizontalAdapter, which inflates one card per bookmark. Each card
 * is styled from CustomizationConfig, loads its thumbnail with Picasso and wires share, save and
 * open actions. The save icon is re-read from DbUtil on every card bind, while the list itself
 * stays fixed until the row is bound again.
 */
package com.callavia.android.search.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.CardHorizontalSliderBinding
import com.callavia.android.databinding.HolderForYouBookmarksBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.model.Bookmark
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share

class ForYouBookmarksHolder(val binding: HolderForYouBookmarksBinding) :
    RecyclerView.ViewHolder(binding.root), ForYouItemViewHolder {

    override fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel) {
        binding.vAccentBookmarks.setBackgroundColor(CustomizationConfig.blockAccentColor)
        binding.vAccentBookmarks.visibility = CustomizationConfig.blockAccentBarVisibility

        // Show only the 8 most recent bookmarks, newest first
        var bookmarks = DbUtil.getBookmarks().toMutableList()
        // Keeps the tail of the returned list: with 12 bookmarks, indices 4 through 11 remain, and
        // after the reverse, index 11 is shown first. Lists of eight or fewer, including an empty
        // one, skip the trim and are only reversed.
        if (bookmarks.size > 8) {
            bookmarks = bookmarks.subList(bookmarks.size-8, bookmarks.size).toMutableList()
        }
        bookmarks.reverse()
        // A new layout manager and adapter are set on every bind, so a recycled row rebuilds its
        // strip from the current database contents instead of keeping the list from its previous
        // bind.
        binding.rvBookmarks.layoutManager = LinearLayoutManager(
            binding.root.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        binding.rvBookmarks.adapter = BookmarkHorizontalAdapter(bookmarks)
    }

    class BookmarkHorizontalAdapter(private val bookmarks: List<Bookmark>) :
        RecyclerView.Adapter<BookmarkHorizontalAdapter.BookmarkHolder>() {

        class BookmarkHolder(val binding: CardHorizontalSliderBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkHolder {
            val binding = CardHorizontalSliderBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return BookmarkHolder(binding)
        }

        override fun onBindViewHolder(holder: BookmarkHolder, position: Int) {
            val item = bookmarks[position]
            holder.itemView.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.blockBackgroundColor)
            val binding = holder.binding
            binding.ivResourceUrl.shapeAppearanceModel = CustomizationConfig.getThumbShapeAppearanceModel(holder.itemView.context, false)
            binding.tvTitle.text = item.title
            binding.tvTitle.setTextColor(CustomizationConfig.blockTextColor)
            binding.flagTextView.visibility = View.GONE
            binding.tvSource.visibility = View.GONE
            binding.playIconImageView.setBackgroundColor(CustomizationConfig.blockAccentColor)
            // A null content type fails the safe call and hides the play icon, as does any type
            // that lacks the substring video.
            binding.playIconImageView.visibility = if (item.contentType?.contains("video") == true) View.VISIBLE else View.GONE
            // A null or empty preview URL gets the bundled default image instead of a Picasso
            // load.
            if (!item.previewUrl.isNullOrEmpty()) {
                Picasso.get().load(item.previewUrl).into(binding.ivResourceUrl)
            } else {
                binding.ivResourceUrl.setImageResource(R.drawable.default_image)
            }
            binding.shareButton.setOnClickListener {
                share(item, binding.root.context)
            }
            binding.shareButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            binding.saveButton.imageTintList = ColorStateList.valueOf(CustomizationConfig.blockSecondaryColor)
            binding.saveButton.setImageResource(if (DbUtil.isBookmarked(item.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
            // Toggling does not remove the card from this adapter's list. notifyItemChanged
            // re-runs this bind for the position current at click time, which re-queries
            // isBookmarked and swaps the icon.
            binding.saveButton.setOnClickListener {
                DbUtil.toggleBookmark(item)
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
            holder.itemView.setOnClickListener {
                // A null content type is passed on as an empty string, together with the fixed tag
                // bookmarks.
                openAsset(
                    holder.itemView.context,
                    item.id,
                    item.contentType ?: "",
                    "bookmarks"
                )
            }
        }

        override fun getItemCount() = bookmarks.size
    }
}
