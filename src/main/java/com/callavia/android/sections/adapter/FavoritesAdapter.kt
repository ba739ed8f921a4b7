/*
 * Lists topic names from FavoritesViewModel in one of two modes fixed when the adapter is built:
 * the selected list, where each row offers Remove and a drag handle, or the available list, where
 * each row offers Add. getItemCount and onBindViewHolder read the same list, chosen by selected,
 * straight from the view model on every call. So the adapter has to be told whenever that list
 * changes. Button taps send the topic string back to the view model, and the drag handle hands its
 * holder to the optional ItemTouchHelper.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemFavoritesBinding
import com.callavia.android.sections.viewmodel.FavoritesViewModel

/**
 * selected picks both the source list and the row behaviour. touchHelper is only used in selected
 * mode, and leaving it null disables dragging.
 */
class FavoritesAdapter(private val viewModel: FavoritesViewModel,
                       private val selected: Boolean = false,
                       private val touchHelper: ItemTouchHelper? = null)
    : RecyclerView.Adapter<FavoritesAdapter.FavoritesHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesAdapter.FavoritesHolder {
        return FavoritesHolder(ItemFavoritesBinding
                .inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int {
        // For example, with three selected and ten available topics, a selected adapter reports 3
        // and an available one reports 10.
        return if (selected) viewModel.selectedTopics.size else viewModel.availableTopics.size
    }

    override fun onBindViewHolder(holder: FavoritesAdapter.FavoritesHolder, position: Int) {
        val topic = if (selected) {
            viewModel.selectedTopics[position]
        } else {
            viewModel.availableTopics[position]
        }
        // Holders are reused, so every bind sets text, colours, the button label, the listener and
        // handle visibility again, replacing whatever an earlier topic left behind.
        holder.binding.apply {
            tvTopic.text = topic
            tvTopic.setTextColor(CustomizationConfig.sectionTextColor)
            root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            if (selected) {
                CustomizationConfig.setUnselectedColors(bAdd)
                bAdd.setText(R.string.remove)
                bAdd.setOnClickListener { viewModel.removeTopic(topic) }
                ivMove.isVisible = true
                // Any touch on the handle, not just a long press, starts a drag through the
                // helper. Returning true consumes the event, so the row itself never receives it.
                ivMove.setOnTouchListener { _, _ ->
                    touchHelper?.startDrag(holder)
                    true
                }
            } else {
                CustomizationConfig.setSelectedColors(bAdd)
                bAdd.setText(R.string.add)
                bAdd.setOnClickListener { viewModel.selectTopic(topic) }
                ivMove.isGone = true
            }
        }
    }

    inner class FavoritesHolder(val binding: ItemFavoritesBinding) : RecyclerView.ViewHolder(binding.root)

}
