/*
 * Shows a list of editions where position 0 gets a large "latest" layout with download and print
 * controls, and every later position gets a compact "recent" row. Binding picks the holder by its
 * class and fills in the date, the Picasso thumbnail and the click handlers. Tapping an edition
 * starts the pages screen with the edition's id and raw date. Download and print taps pass the
 * edition id to the view model's loadPdfData, with a second argument of false for download and
 * true for print. The list is fixed when the adapter is built, so the item count is its size.
 */
package com.callavia.android.eedition.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.EDITION_DATE
import com.callavia.android.base.EDITION_ID
import com.callavia.android.databinding.ItemLatestEditionBinding
import com.callavia.android.databinding.ItemRecentEditionBinding
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.ui.EEditionPagesActivity
import com.callavia.android.eedition.viewmodel.EEditionViewModel

class EEditionAdapter(
    private val editions: List<Edition>,
    private val viewModel: EEditionViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The first item shows the latest edition, the rest are recent ones
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 comes only from position 0, so exactly one latest row can exist. The layout
        // is inflated with attachToRoot false because RecyclerView attaches the view itself.
        return if (viewType == 0) {
            val binding = ItemLatestEditionBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            LatestViewHolder(binding)
        } else {
            val binding = ItemRecentEditionBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            RecentViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Reads the edition by adapter position, so view types and data stay aligned only while
        // editions is unchanged.
        val edition = editions[position]
        if (holder is LatestViewHolder) {
            holder.binding.tvDate.text = edition.formattedDate
            // Picasso rejects an empty path, so the thumbnail load is skipped when no preview URL
            // is given, and a recycled row's image is cleared.
            if (edition.preview.isNotEmpty()) {
                Picasso.get().load(edition.preview).into(holder.binding.ivThumb)
            } else {
                Picasso.get().cancelRequest(holder.binding.ivThumb)
                holder.binding.ivThumb.setImageDrawable(null)
            }
            // On the latest row only the thumbnail opens the edition, not the whole item.
            holder.binding.ivThumb.setOnClickListener {
                openEdition(holder.binding.root.context, edition)
            }
            // The label below the latest edition only shows when recent rows follow it. With a
            // single edition it is hidden.
            holder.binding.tvBottomLabel.visibility = if (editions.size > 1) View.VISIBLE else View.GONE
            // The whole download and print block is removed when the customization config hides
            // printing and sharing.
            holder.binding.clDownload.visibility =
                if (CustomizationConfig.hideEEditionPrintShare()) View.GONE else View.VISIBLE
            // The icon and its text label both trigger the same call, so either can be tapped.
            holder.binding.ivDownload.setOnClickListener {
                viewModel.loadPdfData(edition.id, false)
            }
            holder.binding.tvDownload.setOnClickListener {
                viewModel.loadPdfData(edition.id, false)
            }
            holder.binding.ivPrint.setOnClickListener {
                viewModel.loadPdfData(edition.id, true)
            }
            holder.binding.tvPrint.setOnClickListener {
                viewModel.loadPdfData(edition.id, true)
            }
        } else if (holder is RecentViewHolder) {
            holder.binding.tvDate.text = edition.formattedDate
            // Applies the same empty-preview handling as the latest row, so a reused recent row
            // never keeps an old thumbnail.
            if (edition.preview.isNotEmpty()) {
                Picasso.get().load(edition.preview).into(holder.binding.ivThumb)
            } else {
                Picasso.get().cancelRequest(holder.binding.ivThumb)
                holder.binding.ivThumb.setImageDrawable(null)
            }
            // Unlike the latest row, the entire recent row is the tap target.
            holder.itemView.setOnClickListener {
                openEdition(holder.itemView.context, edition)
            }
        }
    }

    private fun openEdition(context: Context, edition: Edition) {
        val intent = Intent(context, EEditionPagesActivity::class.java)
        intent.putExtra(EDITION_ID, edition.id)
        // Passes the raw editionDate string rather than formattedDate.
        intent.putExtra(EDITION_DATE, edition.editionDate)
        context.startActivity(intent)
    }

    override fun getItemCount(): Int = editions.size

    private class LatestViewHolder(val binding: ItemLatestEditionBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class RecentViewHolder(val binding: ItemRecentEditionBinding) :
        RecyclerView.ViewHolder(binding.root)
}
