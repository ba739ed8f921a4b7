package com.callavia.android.feed.viewholders

import com.callavia.android.feed.model.Block

/**
 * A feed row that shows one block; MainFeedAdapter binds each block through it.
 */
interface MainFeedViewHolder {
    /**
     * Called on every bind, so a reused row must take all of its state from block.
     */
    fun bindViewHolder(block: Block)
}
