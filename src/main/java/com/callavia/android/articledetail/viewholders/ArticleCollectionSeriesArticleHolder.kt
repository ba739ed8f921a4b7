/*
 * Fills a series card for one short content model with its title, image, summary, colours, share
 * and read-more actions, and a date line. The article is found in the view model's short content
 * list by assetId. Its updateTime drives the date. Timeline assets show the absolute date and time
 * with the date part enlarged, and other assets show how long ago the update was. The article's
 * position in the list decides whether the top vertical line shows.
 */
package com.callavia.android.articledetail.viewholders

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleDynamicSeriesLayoutBinding
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.share
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SetTextI18n")
class ArticleCollectionSeriesArticleHolder(private val binding: ArticleDynamicSeriesLayoutBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    private val datePattern = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"


    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // first throws when the list exists but has no item with this assetId. The result is null
        // only when the chain to the list is null.
        val article =
            viewModel.moreArticle?.dynamicContentModel?.shortContentModels?.first { it.id == contents.assetId }
        val asTimeline = contents.assetType == "timeline_article"


        // A null updateTime parses the empty string, which throws. Any failed or null parse falls
        // back to Date(1000), one second after the epoch.
        val date: Date = try {
            val format = SimpleDateFormat(datePattern, Locale.getDefault())
            format.parse(article?.updateTime ?: "") ?: Date(1000)
        } catch (ex: Exception) {
            Date(1000)
        }

        val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("h:mma", Locale.getDefault())
        // Gives the date, a space, then the time with its am/pm marker lowercased, such as 3:07pm.
        var dateTime = dateFormat.format(date)
        dateTime += " ${timeFormat.format(date).lowercase(Locale.getDefault())}"

        var timeDifferenceString = ""

        if (asTimeline) {
            val spannableText = SpannableStringBuilder(dateTime)
            spannableText.setSpan(
                RelativeSizeSpan(1.42f),
                0,
                dateFormat.format(date).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The span starts one past the date part to skip the separating space. The time keeps
            // normal size while the date is 1.42 times larger.
            spannableText.setSpan(
                RelativeSizeSpan(1.0f),
                dateFormat.format(date).length + 1,
                dateTime.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.dateTextView.text = spannableText
        } else {
            val currentDate = Date()
            val timeDifferenceMilliseconds = currentDate.time - date.time
            // These are the whole minutes and hours left after full hours and full days are
            // removed. For example, an age of 26 h 30 min gives days 1, hours 2 and minutes 30.
            val minutes = timeDifferenceMilliseconds % (60 * 60 * 1000) / (60 * 1000)
            val hours = timeDifferenceMilliseconds % (24 * 60 * 60 * 1000) / (60 * 60 * 1000)
            val days = timeDifferenceMilliseconds / (24 * 60 * 60 * 1000)

            // Only the largest non-zero unit is shown, so the example above reads as one day. An
            // age under a minute, or a future updateTime, leaves all three at most zero and the
            // string empty.
            when {
                days > 0 -> timeDifferenceString += binding.root.context.getString(R.string.days).format(days)
                hours > 0 -> timeDifferenceString += binding.root.context.getString(R.string.hours).format(hours)
                minutes > 0 -> timeDifferenceString += binding.root.context.getString(R.string.minutes).format(minutes)
            }

            binding.dateTextView.text =
                binding.root.context.getString(R.string.update_ago).format(timeDifferenceString)
        }

        // A null or missing article gives -1, which counts as not first.
        val articleIndex =
            viewModel.moreArticle?.dynamicContentModel?.shortContentModels?.indexOf(article)
                ?: -1

        val isFirstCard = articleIndex == 0

        binding.root.setBackgroundColor(CustomizationConfig.collectionBgColor)

        // INVISIBLE rather than GONE keeps the line's space in the layout either way.
        binding.topVerticalLine.visibility =
            if (asTimeline && !isFirstCard) View.VISIBLE else View.INVISIBLE

        binding.titleTextView.setTextColor(CustomizationConfig.collectionTextColor)

        binding.shareButton.visibility = View.VISIBLE

        binding.titleTextView.text = contents.title

        // With a blank URL no load is made, and a recycled view drops the image it last showed.
        if (contents.resourceUrl.isNotBlank()) {
            Picasso.get().load(contents.resourceUrl).into(binding.imageView)
        } else {
            Picasso.get().cancelRequest(binding.imageView)
            binding.imageView.setImageDrawable(null)
        }

        binding.sourceTextView.visibility = View.GONE
        binding.dateTextView.visibility = View.VISIBLE
        binding.dateTextView.setTextColor(CustomizationConfig.collectionTextColor)

        binding.tvAbout.visibility = if (article?.summary.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.tvAbout.text = article?.summary

        binding.tvAbout.setTextColor(CustomizationConfig.collectionTextColor)

        binding.tvReadMore.setTextColor(AppConfig.defaultHeaderColor)

        // Shares the whole moreArticle held by the view model, not this card's item. It does
        // nothing when moreArticle is null.
        binding.shareButton.setOnClickListener {
            viewModel.moreArticle?.let {
                share(it, binding.root.context)
            }
        }
        binding.tvReadMore.setOnClickListener {
            openAsset(binding.root.context, contents.assetId, contents.assetType, "embedded")
        }
    }

    override fun updateTextSize() {
    }
}
