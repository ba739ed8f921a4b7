/*
 * Lists the main article's authors. The row's own contents are ignored; the authors are read once
 * per bind from the current value of viewModel.mainArticleLoaded, with no observer, so a later
 * article change shows only after a rebind. Each bind builds a fresh layout manager and inner
 * adapter, which show one author per row.
 */
package com.callavia.android.articledetail.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetAuthorsBinding
import com.callavia.android.databinding.ArticleItemAuthorBinding
import com.callavia.android.search.model.Author
import com.squareup.picasso.Picasso

/** The article's authors: photo, name and title. */
class ArticleAuthorsViewHolder(val binding: ArticleAssetAuthorsBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // With no article loaded yet, the label still shows and the list is empty.
        val authors = viewModel.mainArticleLoaded.value?.authors ?: emptyList()
        binding.labelAuthors.setTextColor(viewModel.getMainTextColor())
        binding.rvAuthors.layoutManager = LinearLayoutManager(binding.root.context)
        binding.rvAuthors.adapter = AuthorAdapter(authors, viewModel.getMainTextColor())
    }

    override fun updateTextSize() {
    }

    private class AuthorHolder(val binding: ArticleItemAuthorBinding) : RecyclerView.ViewHolder(binding.root)

    private class AuthorAdapter(val authors: List<Author>, val textColor: Int) : RecyclerView.Adapter<AuthorHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AuthorHolder(ArticleItemAuthorBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = authors.size

        override fun onBindViewHolder(holder: AuthorHolder, position: Int) {
            val author = authors[position]
            with(holder.binding) {
                // First and last name are joined and trimmed, so a first name alone loses the
                // trailing space; with both blank, screenName is shown.
                tvName.text = "${author.firstName} ${author.lastName}".trim().ifEmpty { author.screenName }
                tvTitle.text = author.title
                tvTitle.isVisible = author.title.isNotEmpty()
                tvName.setTextColor(textColor)
                tvTitle.setTextColor(textColor)
                // An empty avatarUrl is never passed to Picasso; the placeholder is set directly,
                // and it also shows while a url loads.
                if (author.avatarUrl.isNotEmpty()) {
                    Picasso.get().load(author.avatarUrl).placeholder(R.drawable.ic_person).into(ivAvatar)
                } else ivAvatar.setImageResource(R.drawable.ic_person)
            }
        }
    }
}
