/*
 * Shows a block of related items below an article. Binding styles the header from
 * CustomizationConfig, asks the view model to load related items, and then, on the UI thread,
 * installs a nested list adapter and hides the whole block if the list is empty. Each row shows a
 * title, a timestamp, an optional thumbnail, and share and bookmark buttons, and tapping the row
 * opens the item. The view model's textSize LiveData triggers updateTextSize, which resizes the
 * header and rebinds every row so the titles pick up the new font size.
 */
package com.callavia.android.articledetail.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetRelatedContentBinding
import com.callavia.android.databinding.ItemRelatedContentBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.search.model.SearchItem
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share

class ArticleRelatedContentViewHolder(val binding: ArticleAssetRelatedContentBinding) : RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private var textSizeObserver: Observer<Int>? = null

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The font size is applied before the items arrive; on a first bind there is no adapter
        // yet, so only the header resizes.
        updateTextSize()
        binding.tvHeader.setTextColor(CustomizationConfig.getBlockTitleColor())
        binding.vAccent.visibility = CustomizationConfig.blockAccentBarVisibility
        binding.vAccent.setBackgroundColor(CustomizationConfig.blockAccentColor)
        // A new LinearLayoutManager on each bind lays the rows out as a vertical list.
        binding.rvRelatedContent.layoutManager = LinearLayoutManager(binding.root.context)

        // The block hides itself when there is no related content
        viewModel.loadRelatedContent { items ->
            binding.root.activity().runOnUiThread {
                binding.root.visibility = if(items.isEmpty()) View.GONE else View.VISIBLE
                // A new adapter replaces any earlier one, so a rebind shows only the latest loaded
                // items.
                binding.rvRelatedContent.adapter = RelatedContentAdapter(items, viewModel)
            }
        }
        // The observer is tied to the activity's lifecycle, not to this holder; a rebind replaces
        // this holder's one.
        textSizeObserver = viewModel.textSize.observeInPlaceOf(textSizeObserver, binding.root.activity()) {
            updateTextSize()
        }
    }

    override fun updateTextSize() {
        binding.tvHeader.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(18))
        // Rebinding all rows makes onBindViewHolder read the font size again; the ?. call does
        // nothing before the first load sets an adapter.
        binding.rvRelatedContent.adapter?.notifyDataSetChanged()
    }

    /**
     * The adapter holds a fixed list and colours each row from CustomizationConfig and the view
     * model's main text colour at bind time.
     */
    private class RelatedContentAdapter(val items: List<SearchItem>, val viewModel: ArticleDetailViewModel): RecyclerView.Adapter<RelatedContentViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedContentViewHolder {
            return RelatedContentViewHolder(ItemRelatedContentBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun onBindViewHolder(holder: RelatedContentViewHolder, position: Int) {
            // The click lambdas below capture this item, so each listener acts on the row's item
            // as it was when the row was bound.
            var item = items[position]
            val binding = holder.binding

            holder.binding.tvTitle.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue())
            holder.binding.tvTitle.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
            holder.binding.tvDate.setTextColor(viewModel.getMainTextColor())
            holder.binding.ibSave.setColorFilter(viewModel.getMainTextColor())
            holder.binding.ibShare.setColorFilter(viewModel.getMainTextColor())

            binding.tvTitle.text = item.title
            binding.tvDate.text = item.getTimeStamp(binding.root.context)

            // The else branch matters for recycled rows: without it, a row without a preview would
            // keep the previous row's visible thumbnail.
            if(item.previewUrl.isNotEmpty()) {
                binding.ivThumb.visibility = View.VISIBLE
                Picasso.get().load(item.previewUrl).into(binding.ivThumb)
            }
            else {
                binding.ivThumb.visibility = View.GONE
            }

            binding.ibShare.setOnClickListener {
                share(item, binding.root.context)
            }

            // The icon is read from DbUtil rather than cached, so after each toggle it shows the
            // stored bookmark state.
            fun updateSave() {
                binding.ibSave.setImageResource(if(DbUtil.isBookmarked(item.id)) com.callavia.android.R.drawable.bookmark_fill else com.callavia.android.R.drawable.bookmark)
            }
            updateSave()
            binding.ibSave.setOnClickListener {
                DbUtil.toggleBookmark(item)
                updateSave()
            }

            // A tap on the row opens the item by its id and type.
            binding.root.setOnClickListener {
                openAsset(binding.root.context, item.id, item.type, "related_content")
            }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * A plain holder that keeps the row binding so the adapter can reach its views.
     */
    private class RelatedContentViewHolder(val binding: ItemRelatedContentBinding) : RecyclerView.ViewHolder(binding.root)
}
