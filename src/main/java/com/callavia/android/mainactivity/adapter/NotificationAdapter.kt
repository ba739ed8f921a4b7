/*
 * Shows one row per notification topic from NotificationConfig, with its label, optional
 * description and a subscription switch, styled with colors from CustomizationConfig. The row
 * count and each bound row both read the topic list on every call, so that list must not change
 * between the two calls. The switch state is taken from NotificationConfig when a row is bound.
 * Only a switch change the user makes by pressing it reaches the view model's subscribe or
 * unsubscribe call; changes made in code while binding are ignored.
 */
package com.callavia.android.mainactivity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.databinding.ItemNotificationBinding
import com.callavia.android.mainactivity.NotificationViewModel

class NotificationAdapter(val viewModel: NotificationViewModel) :
    RecyclerView.Adapter<NotificationAdapter.NotificationHolder>() {

    class NotificationHolder(val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        return NotificationHolder(
            ItemNotificationBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        // Rows read straight from NotificationConfig.getNotificationTopics(), so getItemCount must use
        // the same list or this index can go out of bounds.
        val topic = NotificationConfig.getNotificationTopics()[position]
        holder.binding.apply {
            tvTitle.text = topic.label
            tvDescription.text = topic.description
            // An empty description uses GONE rather than INVISIBLE, so the row collapses to just
            // the title instead of keeping a blank line.
            tvDescription.visibility = if (topic.description.isNotEmpty()) View.VISIBLE else View.GONE
            // A recycled holder still has the previous topic's listener at this point, so setting
            // isChecked can fire it; the isPressed check below keeps that from subscribing the
            // wrong topic.
            swSubscribe.isChecked = NotificationConfig.isTopicSubscribed(topic)

            CustomizationConfig.setSecondaryColor(swSubscribe)
            tvTitle.setTextColor(CustomizationConfig.sectionTextColor)

            root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            // No divider below the last topic
            vDivider.visibility = if ((NotificationConfig.getNotificationTopics().size - 1) <= position) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // The listener is replaced on every bind, so it always captures the topic of the row
            // now shown.
            swSubscribe.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed) {
                    if (isChecked) {
                        viewModel.subscribeToNotifications(topic)
                    } else {
                        viewModel.unSubscribeFromNotifications(topic)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return NotificationConfig.getNotificationTopics().size
    }
}
