/*
 * Shows a gallery asset in a ViewPager2 with one page per short content item plus one, and turns
 * one-page swipes into view-model asset switches. Each articleContents emission rebuilds the
 * adapter list and puts the gallery asset at its index among the full content models. It then
 * jumps the pager to that index. The page-change callback is registered only once per holder and
 * ignores that jump.
 */
package com.callavia.android.articledetail.viewholders

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.adapters.PagingGalleryAdapter
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.PagingGalleryBinding
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.observeInPlaceOf

class ArticleCollectionPagingGalleryViewPagerHolder(val binding: PagingGalleryBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private var callback: ViewPager2.OnPageChangeCallback? = null
    private var contentsObserver: Observer<List<ArticleContents>>? = null
    /**
     * While false, onPageSelected returns before touching the view model.
     */
    var callbackEnabled = true
    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        val imageAdapter = PagingGalleryAdapter(viewModel)

        // The observer is on the activity lifecycle; a rebind replaces this holder's one. first()
        // throws if no paging_gallery item is present.
        contentsObserver = viewModel.articleContents.observeInPlaceOf(contentsObserver, binding.root.activity()) { articleContent ->
            val scrollableAsset = articleContent.first { it.assetType == "paging_gallery" }

            // Gives -1 when the list is null or no item has the gallery's id.
            val assetIndex = viewModel.moreArticle?.dynamicContentModel?.fullContentModels?.let {
                val asset = it.firstOrNull { item -> item.id == scrollableAsset.assetId }
                it.indexOf(asset)
            } ?: -1
            val carouselCount = viewModel.moreArticle?.dynamicContentModel?.shortContentModels?.size ?: 0

            // Empty placeholders for every page except the one holding the gallery asset
            val contentList = arrayListOf<ArticleContents>()
            // The range is inclusive, so three short items give four pages, indices 0 to 3. An
            // assetIndex of -1 leaves every page a placeholder.
            for (i in 0..carouselCount) {
                if (i == assetIndex) {
                    contentList.add(scrollableAsset)
                } else {
                    contentList.add(ArticleContents())
                }
            }

            imageAdapter.addItems(contentList)
            binding.vpDynamicGallery.adapter = imageAdapter
            // setCurrentItem reports the new page through onPageSelected. Clearing the flag keeps
            // this programmatic jump from being read as a swipe that switches assets.
            callbackEnabled = false
            binding.vpDynamicGallery.setCurrentItem(assetIndex)
            callbackEnabled = true

            if (callback == null) {
                callback = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        if (!callbackEnabled) return
                        // Only a move of exactly one page from selectedFullItem switches, and a
                        // null selectedFullItem counts as 0. With selected item 2, position 3
                        // calls switchDynamicAsset(true), position 1 calls it with false, and a
                        // jump to 4 does nothing.
                        if ((viewModel.moreArticle?.dynamicContentModel?.selectedFullItem ?: 0)
                                .plus(1) == position ||
                            (viewModel.moreArticle?.dynamicContentModel?.selectedFullItem ?: 0)
                                .minus(1) == position
                        ) {
                            viewModel.switchDynamicAsset(position > (viewModel.moreArticle?.dynamicContentModel?.selectedFullItem ?: 0))
                        }
                    }
                }
                callback?.let {
                    binding.vpDynamicGallery.registerOnPageChangeCallback(it)
                }
            }
        }
    }

    override fun updateTextSize() {
    }
}
