/*
 * Shows a fixed suggestion row that ignores the block's content. A tap opens the topic list when
 * the user has no For You sections and the For You screen otherwise, asking the activity's
 * MainViewModel to open it.
 */
package com.callavia.android.feed.viewholders

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.BlockSuggestBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.activity

class SuggestViewHolder(private val binding: BlockSuggestBinding) :
    RecyclerView.ViewHolder(binding.root), MainFeedViewHolder {

    override fun bindViewHolder(block: Block) {
        binding.root.setOnClickListener {
            // Getting the ViewModel with the activity as owner returns the instance shared by that
            // activity and its fragments.
            val vm = ViewModelProvider(itemView.activity()).get(MainViewModel::class.java)
            if (Prefs.forYouSections.isEmpty()) vm.openFragment("topicslist")
            else vm.openFragment("foryou")
        }
    }
}
