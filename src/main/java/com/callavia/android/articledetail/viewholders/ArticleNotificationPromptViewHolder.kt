/*
 * bindViewHolder needs the view model's loaded main article. It styles the header and background
 * from CustomizationConfig and fills an inner list with the topics NotificationConfig prompts for
 * that article. Each topic row's switch shows the stored subscription state. When the switch is
 * flipped, the row asks the view model to subscribe or unsubscribe and passes a callback. If the
 * request fails, the callback rebinds that row on the main thread, which reads isTopicSubscribed
 * again and puts the switch back.
 */
package com.callavia.android.articledetail.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetNotificationPromptsBinding
import com.callavia.android.databinding.ArticleItemNotificationBinding
import com.callavia.android.utilities.activity

/**
 * Offers push notifications for the topics of the article's sections; each switch subscribes or
 * unsubscribes, and goes back when the server refuses.
 */
class ArticleNotificationPromptViewHolder(val binding: ArticleAssetNotificationPromptsBinding) :
    RecyclerView.ViewHolder(binding.root), ArticleContentViewHolder {

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Until the main article has loaded, the bind does nothing, so a recycled view keeps
        // whatever it showed before.
        val article = viewModel.mainArticleLoaded.value ?: return
        binding.tvHeader.text = NotificationConfig.getNudgeTitle(binding.root.context)
        binding.tvHeader.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
        binding.root.setBackgroundColor(CustomizationConfig.articleEmbeddedBgColor)
        binding.rvNotifications.layoutManager = LinearLayoutManager(binding.root.context)
        binding.rvNotifications.adapter = TopicAdapter(NotificationConfig.getNotificationPromptsForArticle(article, false), viewModel)
    }

    override fun updateTextSize() {
    }

    private class TopicHolder(val binding: ArticleItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)

    private class TopicAdapter(val topics: List<NotificationTopic>, val viewModel: ArticleDetailViewModel) :
        RecyclerView.Adapter<TopicHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TopicHolder(ArticleItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = topics.size

        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            val topic = topics[position]
            with(holder.binding) {
                tvTitle.text = topic.label
                tvDescription.text = topic.description
                tvTitle.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
                tvDescription.setTextColor(CustomizationConfig.articleEmbeddedTextColor)
                // The old listener is removed first because setting isChecked fires it; otherwise
                // restoring a recycled row's state would subscribe or unsubscribe a topic by
                // itself.
                swNotification.setOnCheckedChangeListener(null)
                swNotification.isChecked = NotificationConfig.isTopicSubscribed(topic)
                // Success needs nothing, since the switch already shows the new state. The
                // position is read when the callback runs, so the rebind reaches the row's current
                // place.
                swNotification.setOnCheckedChangeListener { button, checked ->
                    val done: (Boolean) -> Unit = { success ->
                        if (!success) root.activity().runOnUiThread { notifyItemChanged(holder.bindingAdapterPosition) }
                    }
                    if (checked) {
                        // The permission check's callback is empty, and the subscribe call does
                        // not wait for it, so the subscription is requested whatever the user
                        // answers.
                        root.activity().checkNotificationPermission {}
                        viewModel.subscribeToNotifications(topic, done)
                    } else viewModel.unSubscribeFromNotifications(topic, done)
                }
            }
        }
    }
}
