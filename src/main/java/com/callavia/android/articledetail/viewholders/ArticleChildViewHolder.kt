package com.callavia.android.articledetail.viewholders

import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleItemChildBinding

/** An asset embedded in the article body (image, video, audio, html), loaded by its id. */
class ArticleChildViewHolder(val binding: ArticleItemChildBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // The child view fetches the asset itself from its id.
        binding.childView.setData(viewModel, contents.assetId)
    }

    override fun updateTextSize() {
        // Text sizing is left to the child view, which knows what it shows.
        binding.childView.updateTextSize()
    }
}
