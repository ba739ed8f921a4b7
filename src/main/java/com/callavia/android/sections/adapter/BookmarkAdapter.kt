/*
 * Lists the saved assets of one list. Each card is filled through bindSavedCard and gets the same
 * share, bookmark and open actions as the reading history.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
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
            // The content type, with its first letter capitalised, fills the source slot. There is
            // no flag, and timeStamp is shown as the date text. Any content type containing
            // "video" shows the play icon.
            bindSavedCard(item.id, item.title, item.contentType?.replaceFirstChar { it.uppercase() }, null, item.timeStamp,
                item.contentType?.contains("video") == true, item.previewUrl)
            shareButton.setOnClickListener { share(item, root.context) }
            saveButton.setOnClickListener {
                DbUtil.toggleBookmark(item)
                // Rebinds only this row so its icon follows the new state; the row itself stays in
                // the list.
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
            root.setOnClickListener {
                // A null type or media URL is passed as an empty string, and "bookmarks" is passed
                // as the source argument.
                openAsset(root.context, item.id, item.contentType ?: "", "bookmarks", item.mediaUrl ?: "")
            }
        }
    }

    override fun getItemCount() = bookmarks.size
}
