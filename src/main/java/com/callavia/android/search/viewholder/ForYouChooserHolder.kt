package com.callavia.android.search.viewholder

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.HolderForYouChooserBinding
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import com.callavia.android.search.ui.DialogForYouTopics
import com.callavia.android.search.viewmodel.ForYouViewModel
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf

class ForYouChooserHolder(val binding: HolderForYouChooserBinding) :
    RecyclerView.ViewHolder(binding.root), ForYouItemViewHolder {

    private var searchObserver: Observer<Search>? = null

    override fun bindViewHolder(item: SearchItem, viewModel: ForYouViewModel) {
        binding.vAccentSection.setBackgroundColor(CustomizationConfig.blockAccentColor)
        binding.vAccentSection.visibility = CustomizationConfig.blockAccentBarVisibility
        // The label follows the view model's current search topic, so it updates whenever the
        // search changes, not only on bind. The activity is the lifecycle owner of the observer,
        // which replaces the one of this holder's last bind.
        searchObserver = viewModel.search.observeInPlaceOf(searchObserver, binding.root.activity()) { search ->
            binding.tvCurrentSection.text =
                ProfileConfig.getTopicLabel(binding.root.context, search.topic)
        }
        itemView.setOnClickListener {
            // The topic is read at click time, so the dialog opens on the latest selection.
            val activeTopic = viewModel.selectedTopic
            DialogForYouTopics.create(
                activeTopic,
                itemView.activity().supportFragmentManager
            ) {
                viewModel.selectTopic(it)
            }
        }
    }
}
