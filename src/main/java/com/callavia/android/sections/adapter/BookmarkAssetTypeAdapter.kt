/*
 * Draws the row of saved-list tabs from (label, asset type) pairs. The selection lives in
 * BookmarkViewModel, not in the adapter. Each bind compares the pair's type with the view model's
 * typeSelected. A tap asks the view model to show that list and then redraws every tab, so both
 * the old and the new selection update.
 */
package com.callavia.android.sections.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemSearchTypeBinding
import com.callavia.android.sections.viewmodel.BookmarkViewModel

/**
 * The saved lists' tabs (label, asset type); the selected one is bold and underlined. A tap shows
 * that list through the view model.
 */
class BookmarkAssetTypeAdapter(
    private val viewModel: BookmarkViewModel,
    private val lists: List<Pair<String, String>>
) : RecyclerView.Adapter<BookmarkAssetTypeAdapter.TypeHolder>() {

    class TypeHolder(val binding: ItemSearchTypeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TypeHolder(ItemSearchTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * The lint warning is suppressed because a tap changes two rows, the old selection and the new
     * one. The adapter does not record which row was selected before.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: TypeHolder, position: Int) {
        val (label, type) = lists[position]
        val isSelected = type == viewModel.typeSelected
        with(holder.binding) {
            tvAssetType.text = label
            tvAssetType.setTextColor(CustomizationConfig.sectionTextColor)
            tvAssetType.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            vSelected.setBackgroundColor(AppConfig.defaultAccentColor)
            // INVISIBLE keeps the underline's space, so selected and unselected tabs keep the same
            // layout.
            vSelected.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            viewModel.selectBookmarkList(type)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = lists.size
}
