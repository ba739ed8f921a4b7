/*
 * Binds the show-more row from the ForYouViewModel and ignores the placeholder item it is given.
 * The label names the view model's selected topic, and a tap asks the activity's MainViewModel to
 * open the topic section tab for that topic.
 */
package com.callavia.android.search.viewholder

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.TAB_FORYOU_SECTION
import com.callavia.android.databinding.HolderShowMoreBinding
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.activity

/**
 * Below the stories when the topic has more: opens the topic's own page ("foryousection").
 */
class ForYouShowMoreHolder(val binding: HolderShowMoreBinding) :
    RecyclerView.ViewHolder(binding.root), ForYouItemViewHolder {

    override fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel) {
        val context = binding.root.context
        // Read at bind time and captured by the click, so after a topic change the row needs a
        // rebind before a tap opens the new topic.
        val topic = viewModel.selectedTopic
        binding.tvViewMore.text = context.getString(R.string.view_more_stories_in_s, ProfileConfig.getTopicLabel(context, topic))
        binding.tvViewMore.setTextColor(AppConfig.defaultAccentColor)
        itemView.setOnClickListener {
            ViewModelProvider(itemView.activity())[MainViewModel::class.java].openFragment(TAB_FORYOU_SECTION, topic)
        }
    }
}
