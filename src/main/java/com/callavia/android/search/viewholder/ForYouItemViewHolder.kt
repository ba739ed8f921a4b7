package com.callavia.android.search.viewholder

import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewmodel.ForYouViewModel

/**
 * A for-you row; ForYouAdapter binds each item through it.
 */
interface ForYouItemViewHolder {
    /**
     * Rows that are not a story receive an item with every field empty.
     */
    fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel)
}
