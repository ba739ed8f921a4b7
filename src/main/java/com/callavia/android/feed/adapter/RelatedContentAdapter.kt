/*
 * Lists a block's related links as bulleted text rows, and tapping a row opens its url in
 * ExternalWebViewActivity. The adapter reads only the list passed in and uses the block just for
 * the text and bullet colour. Each bind builds a fresh SpannableStringBuilder from the title, adds
 * a bullet when the title is non-empty, and sets it as the row text.
 */
package com.callavia.android.feed.adapter

import android.os.Build
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.ItemRelatedExtendedDetailsBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.RelatedContent

/**
 * contentList is read but never changed here, so getItemCount always matches the list the adapter
 * was built with.
 */
class RelatedContentAdapter(
    private val contentList: List<RelatedContent>,
    val block: Block
) :
    RecyclerView.Adapter<RelatedContentAdapter.RelatedContentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedContentViewHolder {
        val binding = ItemRelatedExtendedDetailsBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return RelatedContentViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RelatedContentViewHolder, position: Int) {
        val content = contentList[position]
        // The bullet span covers the first character, so an empty title gets no bullet.
        val spannableString = SpannableStringBuilder(content.title)
        holder.binding.tvRelated.setTextColor(CustomizationConfig.getTextColor(block))

        if (content.title.isNotEmpty()) {
            // The BulletSpan constructor that takes a radius exists only from API 28 (Android P).
            // Older devices get the same gap and colour but the default bullet size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Set custom bullet span
                spannableString.setSpan(
                    BulletSpan(
                        20,
                        CustomizationConfig.getTextColor(block),
                        10
                    ), // Gap width (20px) and bullet radius (10px)
                    0,
                    1,
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                // Set custom bullet span
                spannableString.setSpan(
                    BulletSpan(
                        20,
                        CustomizationConfig.getTextColor(block)
                    ), // Gap width (20px)
                    0,
                    1,
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }


        // A new builder is made on every bind, so spans from a recycled row never carry over to
        // the next title.
        holder.binding.tvRelated.text = spannableString

        holder.itemView.setOnClickListener {
            // The url goes to the web view as given, with no check here for an empty or malformed
            // link.
            ExternalWebViewActivity.create(
                holder.itemView.context,
                url = content.url
            )
        }
    }

    class RelatedContentViewHolder(val binding: ItemRelatedExtendedDetailsBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = contentList.size
}
