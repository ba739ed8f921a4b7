/*
 * Lists publications as tappable rows. The row equal to the view model's selectedPublication is
 * drawn with a visible line and a bold title. A tap asks the view model to load that publication's
 * editions, then rebinds every row so the highlight matches whatever selectedPublication holds
 * after the call.
 */
package com.callavia.android.eedition.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemPublicationBinding
import com.callavia.android.eedition.model.Publication
import com.callavia.android.eedition.viewmodel.EEditionViewModel

class PublicationAdapter(
    private val viewModel: EEditionViewModel,
    private val publications: List<Publication>
) : RecyclerView.Adapter<PublicationAdapter.PublicationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationViewHolder {
        val binding = ItemPublicationBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PublicationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PublicationViewHolder, position: Int) {
        val publication = publications[position]
        holder.binding.tvTitle.text = publication.name

        // Uses equals, so the highlight depends on how Publication defines equality.
        if (viewModel.selectedPublication == publication) {
            holder.binding.vLine.visibility = View.VISIBLE
            holder.binding.tvTitle.setTypeface(null, Typeface.BOLD)
        } else {
            holder.binding.vLine.visibility = View.GONE
            // Typeface is reset explicitly so a recycled, previously selected row does not stay
            // bold.
            holder.binding.tvTitle.setTypeface(null, Typeface.NORMAL)
        }

        holder.itemView.setOnClickListener {
            viewModel.loadEditions(publication)
            // A full rebind is used because both the old and the new selected rows change
            // appearance.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = publications.size

    inner class PublicationViewHolder(val binding: ItemPublicationBinding) :
        RecyclerView.ViewHolder(binding.root)
}
