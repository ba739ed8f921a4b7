/*
 * Binds a list of strings to chip rows, mapping two reserved keys to localized labels and showing
 * any other string as it is. setValues replaces the whole list and rebinds it. setListener can be
 * called before or after binding, because each tap reads the current listener when the click
 * happens.
 */
package com.callavia.android.search.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemTopicBinding

/**
 * The favourite-topic chips. Besides topic titles it shows the reserved keys "headlines" and
 * "topic_settings" under their own labels; a tap hands the key or title to the listener.
 */
class HorizontalTopicsAdapter : RecyclerView.Adapter<HorizontalTopicsAdapter.TopicHolder>() {

    class TopicHolder(val binding: ItemTopicBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Starts as a no-op, so taps made before setListener do nothing.
     */
    private var listener: (String) -> Unit = {}
    private var values: List<String> = emptyList()

    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    fun setValues(topics: List<String>) {
        values = topics
        // Every row is rebound, whatever changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = values.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TopicHolder(ItemTopicBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: TopicHolder, position: Int) {
        val topic = values[position]
        holder.binding.tvTopic.text = when (topic) {
            "headlines" -> holder.itemView.context.getString(R.string.headlines)
            "topic_settings" -> holder.itemView.context.getString(R.string.edit)
            else -> topic
        }
        holder.binding.tvTopic.setTextColor(CustomizationConfig.navBarTextColor)
        // The listener gets the raw key, not the label, so the caller receives "headlines" in
        // every language.
        holder.itemView.setOnClickListener { listener(topic) }
    }
}
