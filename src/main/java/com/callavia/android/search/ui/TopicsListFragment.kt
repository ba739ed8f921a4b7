/*
 * Shows a two-level list: an outer adapter with one row per top-level topic, each row holding an
 * inner adapter of that section's topics from ProfileConfig. Both levels write the selection
 * through select into the for-you sections stored in Prefs, and read it back from Prefs at bind
 * time. A tap therefore changes the stored list first and then rebinds the row to show it. The
 * adapters hold no selection state of their own.
 */
package com.callavia.android.search.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.FragmentTopicsListBinding
import com.callavia.android.databinding.ItemSubSectionBinding
import com.callavia.android.databinding.ItemTopicSelectBinding
import com.callavia.android.db.Prefs
import com.callavia.android.search.model.ForYouTopic
import com.callavia.android.utilities.AnalyticsCollector

/**
 * The For You topic picker (main screen and onboarding): the profile's top-level topics, each
 * with itself and its sub topics; a tap adds or removes a topic from the reader's for-you
 * sections, "Select all" selects (or, when all are selected, clears) a whole section.
 */
class TopicsListFragment : Fragment(R.layout.fragment_topics_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentTopicsListBinding.bind(view)
        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvDescription.setTextColor(CustomizationConfig.sectionTextColor)
        binding.rvTopics.layoutManager = LinearLayoutManager(requireContext())
        // The sections are fixed when the view is created, so a change to the profile's topics
        // shows only when the view is made again.
        binding.rvTopics.adapter = SectionAdapter(ProfileConfig.getForYouTopics().filter { it.isTopLevel })
        AnalyticsCollector.sendScreenEvent("Topics")
    }

    /**
     * Each given topic is removed first and then appended when selecting, so a topic already
     * stored once is not stored twice and a selected topic moves to the end. For example, with
     * sections [a, b], select([a, c], true) gives [b, a, c], and select([a], false) gives [b].
     */
    private fun select(topics: List<String>, selected: Boolean) {
        val sections = Prefs.forYouSections.toMutableList()
        topics.forEach {
            sections.remove(it)
            if (selected) sections.add(it)
        }
        // The whole list is written back in one call.
        Prefs.setForYouSections(sections)
    }

    private class SectionHolder(val binding: ItemTopicSelectBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class SectionAdapter(val sections: List<ForYouTopic>) : RecyclerView.Adapter<SectionHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SectionHolder(ItemTopicSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: SectionHolder, position: Int) {
            val section = sections[position]
            val topics = ProfileConfig.getTopicsForSection(section.systemName)
            holder.binding.tvSection.text = section.label
            holder.binding.tvSection.setTextColor(CustomizationConfig.sectionHeaderColor)
            holder.binding.tvSelectAll.setTextColor(AppConfig.defaultAccentColor)
            holder.binding.tvSelectAll.setOnClickListener {
                // Toggles the whole section: when all topics are selected it clears them all,
                // otherwise it selects every topic, including those already selected. For example,
                // with 2 of 3 selected, all 3 end up selected.
                select(topics.map { it.systemName }, !ProfileConfig.areAllTopicsSelectedForSection(section.systemName))
                // Rebinding the outer row builds a new inner adapter, so each topic's check mark
                // is read again from Prefs.
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
            holder.binding.rvSubSections.layoutManager = LinearLayoutManager(holder.itemView.context)
            holder.binding.rvSubSections.adapter = TopicAdapter(topics)
        }

        override fun getItemCount() = sections.size
    }

    private class TopicHolder(val binding: ItemSubSectionBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class TopicAdapter(val topics: List<ForYouTopic>) : RecyclerView.Adapter<TopicHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TopicHolder(ItemSubSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            val topic = topics[position]
            // Read at bind time and captured by the click below, so the row must be rebound after
            // each tap for the next tap to toggle the other way.
            val selected = Prefs.isForYouTopicSelected(topic.systemName)
            holder.binding.tvSubSection.text = topic.label
            holder.binding.tvSubSection.setTextColor(CustomizationConfig.sectionTextColor)
            holder.binding.ivSelected.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                select(listOf(topic.systemName), !selected)
                // absoluteAdapterPosition is read when the click happens, so the row at its
                // current position is the one rebound.
                notifyItemChanged(holder.absoluteAdapterPosition)
            }
        }

        override fun getItemCount() = topics.size
    }
}
