/*
 * Shows SectionTopic links as plain rows styled from CustomizationConfig, with the icon always
 * hidden, and opens a row's URL when it is tapped. URLs accepted by isBaseAppDomain open through
 * ExternalWebViewActivity.create. Any other URL is sent out as an ACTION_VIEW intent for whichever
 * installed app handles it.
 */
package com.callavia.android.sections.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.databinding.ItemSectionBinding
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.utilities.network.isBaseAppDomain

class MoreLinkAdapter(private val links: List<SectionTopic>) : RecyclerView.Adapter<MoreLinkAdapter.LinkHolder>() {
    inner class LinkHolder(var binding: ItemSectionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkHolder {
        return LinkHolder(ItemSectionBinding
                .inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: MoreLinkAdapter.LinkHolder, position: Int) {
        val link = links[position]
        holder.binding.apply {
            tvTitle.text = link.title
            tvTitle.setTextColor(CustomizationConfig.sectionTextColor)
            ivChevron.setColorFilter(CustomizationConfig.sectionIndicatorColor)
            // The icon is hidden on every bind, so a recycled row never shows one.
            ivIcon.isGone = true
            root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            root.setOnClickListener {
                // A link with an empty URL still appears as a row, but tapping it does nothing.
                if (link.url.isNotEmpty()) {
                    if (link.url.isBaseAppDomain()) {
                        ExternalWebViewActivity.create(root.context, link.url)
                    } else {
                        // The intent is started from the row's own context, which Uri.parse fills
                        // in without checking the URL's format.
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
                        root.context.startActivity(browserIntent)
                    }
                }
            }
        }
    }

    override fun getItemCount() = links.size
}
