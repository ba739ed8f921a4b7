/*
 * Lists (label, type) pairs as tabs and marks the one equal to the selected type with bold text
 * and a visible accent bar. The selection starts from the view model and is kept locally
 * afterwards. A tap writes the selection back to the view model, rebinds every row and then calls
 * onSelected, in that order, so the callback runs after the view model holds the new type.
 */
package com.callavia.android.search.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemSearchTypeBinding
import com.callavia.android.search.viewmodel.SearchViewModel

/**
 * The search type chips (label, type): a tap selects the type on the view model, then calls
 * onSelected, which re-runs the search.
 */
class AssetTypeAdapter(
    private val viewModel: SearchViewModel,
    private val types: List<Pair<String, String>>,
    private val onSelected: () -> Unit
) : RecyclerView.Adapter<AssetTypeAdapter.TypeHolder>() {

    /**
     * Read once at construction. A later change to typeSelected made elsewhere does not show until
     * a tap here replaces this value.
     */
    private var selected = viewModel.typeSelected

    class TypeHolder(val binding: ItemSearchTypeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TypeHolder(ItemSearchTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: TypeHolder, position: Int) {
        val (label, type) = types[position]
        val isSelected = type == selected
        holder.binding.tvAssetType.text = label
        holder.binding.tvAssetType.setTextColor(CustomizationConfig.sectionTextColor)
        holder.binding.tvAssetType.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        holder.binding.vSelected.setBackgroundColor(AppConfig.defaultAccentColor)
        /**
         * INVISIBLE rather than GONE keeps the bar's space, so a row keeps the same height whether
         * it is selected or not.
         */
        holder.binding.vSelected.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            selected = type
            viewModel.setTypeSelected(type)
            // Every row is rebound because the position of the previously selected row, which
            // needs its bold text and bar cleared, is not tracked.
            notifyDataSetChanged()
            onSelected()
        }
    }

    override fun getItemCount() = types.size
}
