/*
 * Turns the view model's state and a list of stories into a flat list of typed rows, then lets
 * each row's holder bind itself through ForYouItemViewHolder. setItems rebuilds the rows from
 * scratch on every call and decides which optional rows appear. View types are indices into a
 * fixed list of keys, so getItemViewType and onCreateViewHolder must both use that same list.
 */
package com.callavia.android.search.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.base.FOR_YOU_BOOKMARKS
import com.callavia.android.base.FOR_YOU_CHOOSER
import com.callavia.android.base.FOR_YOU_DAILY_TOP
import com.callavia.android.base.FOR_YOU_NO_PREVIEW
import com.callavia.android.base.FOR_YOU_SHOW_MORE
import com.callavia.android.databinding.CardHeadlineBinding
import com.callavia.android.databinding.HolderDailyTopBinding
import com.callavia.android.databinding.HolderForYouBookmarksBinding
import com.callavia.android.databinding.HolderForYouChooserBinding
import com.callavia.android.databinding.HolderShowMoreBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewholder.ForYouBookmarksHolder
import com.callavia.android.search.viewholder.ForYouChooserHolder
import com.callavia.android.search.viewholder.ForYouDailyTopHolder
import com.callavia.android.search.viewholder.ForYouItemViewHolder
import com.callavia.android.search.viewholder.ForYouNoPreviewHolder
import com.callavia.android.search.viewholder.ForYouShowMoreHolder
import com.callavia.android.search.viewmodel.ForYouViewModel

/**
 * The For You feed: the daily top stories (when there are any), the topic chooser, the topic's
 * stories, "show more" when the topic has more, and the saved stories (when there are any).
 */
class ForYouAdapter(private val viewModel: ForYouViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Order here only sets each key's integer view type; row order comes from setItems. Every row
     * key must be in this list, because indexOf gives -1 otherwise and viewTypes[-1] throws in
     * onCreateViewHolder.
     */
    private val viewTypes = listOf(FOR_YOU_DAILY_TOP, FOR_YOU_CHOOSER, FOR_YOU_NO_PREVIEW, FOR_YOU_SHOW_MORE, FOR_YOU_BOOKMARKS)

    // (view type, item); rows that are not a story carry an empty item
    private val rows = mutableListOf<Pair<String, SearchItem>>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<SearchItem>) {
        // A placeholder with every field empty, handed to the holders of rows that are not
        // stories; ForYouShowMoreHolder, for one, ignores it and reads the view model.
        val none = SearchItem("", "", "", "", "", "", "", "")
        rows.clear()
        // Rows go in this order: daily top (only when the view model has any), the chooser
        // (always), one row per story, show more, then bookmarks.
        if (viewModel.getDailyTopItems().isNotEmpty()) rows.add(FOR_YOU_DAILY_TOP to none)
        rows.add(FOR_YOU_CHOOSER to none)
        items.forEach { rows.add(FOR_YOU_NO_PREVIEW to it) }
        // Show more is added when the reported total is above the number of stories given. For
        // example, total 25 with 10 items adds it, while total 10 with 10 items does not. A null
        // search counts as total 0, so it adds no row.
        if ((viewModel.search.value?.total ?: 0) > items.size) rows.add(FOR_YOU_SHOW_MORE to none)
        // Bookmarks are read from DbUtil at each rebuild, so this row appears or goes away only
        // when setItems runs again.
        if (DbUtil.getBookmarks().isNotEmpty()) rows.add(FOR_YOU_BOOKMARKS to none)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = viewTypes.indexOf(rows[position].first)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Keys are matched one by one; FOR_YOU_NO_PREVIEW falls to else and gets the headline
        // card.
        return when (viewTypes[viewType]) {
            FOR_YOU_DAILY_TOP -> ForYouDailyTopHolder(HolderDailyTopBinding.inflate(inflater, parent, false))
            FOR_YOU_CHOOSER -> ForYouChooserHolder(HolderForYouChooserBinding.inflate(inflater, parent, false))
            FOR_YOU_SHOW_MORE -> ForYouShowMoreHolder(HolderShowMoreBinding.inflate(inflater, parent, false))
            FOR_YOU_BOOKMARKS -> ForYouBookmarksHolder(HolderForYouBookmarksBinding.inflate(inflater, parent, false))
            else -> ForYouNoPreviewHolder(CardHeadlineBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Every holder created above must implement ForYouItemViewHolder, because the cast throws for
     * any holder that does not.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ForYouItemViewHolder).bindViewHolder(rows[position].second, viewModel)
    }

    override fun getItemCount() = rows.size
}
