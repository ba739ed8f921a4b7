package com.callavia.android.appsetup.config

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.articledetail.model.Article
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.network.getInt
import com.callavia.android.utilities.network.getJsonArray
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseNotificationTopics

/**
 * This object is used to get the notification topics and all the notification config
 */
object NotificationConfig {

    /**
     * Holds every parsed topic for all user segments; the filtering by segment happens on each
     * read in getNotificationTopics().
     */
    private val notificationTopics: MutableList<NotificationTopic> = mutableListOf()
    private val subscribedTopics = mutableSetOf<String>()
    private val notificationPromptCounts = mutableMapOf<String, Int>()

    /**
     * Observers get a copy of the subscribedTopics set on each post. postValue allows calls from
     * any thread, and values posted in quick succession can be merged into one update.
     */
    private val _topicSubscriptions = MutableLiveData<Set<String>>()
    val topicSubscriptions: LiveData<Set<String>> get() = _topicSubscriptions

    /**
     * Parses the config saved in shared prefs and sets the notification topics
     */
    private fun setNotificationTopics() {
        notificationTopics.clear()
        val config = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
        val notificationConfig = config.getJsonObject("notification")
        val topicsJsonArray = notificationConfig.getJsonArray("topics")
        val topics = topicsJsonArray.parseNotificationTopics()
        notificationTopics.addAll(topics)
    }

    /**
     * Returns a list of the notification topics available for the current user
     * @return List of notification topics
     */
    fun getNotificationTopics(): List<NotificationTopic> {
        // An empty list counts as not loaded, so a config with no topics is parsed again on every
        // call.
        if (notificationTopics.isEmpty()) setNotificationTopics()

        val topics = mutableListOf<NotificationTopic>()

        // Filter by the topic user segment against the current user status
        notificationTopics.forEach { topic ->
            when (topic.userSegment) {
                // Segments 0 and 1 are shown to every user. Segment 2 is for logged-in
                // non-subscribers, 3 for any logged-in user and 4 for subscribers. Any other value
                // is never shown.
                0 -> topics.add(topic)
                1 -> topics.add(topic)
                2 -> {
                    if (UserProfile.isLoggedIn() && !UserProfile.isSubscriber()) topics.add(topic)
                }
                3 -> if (UserProfile.isLoggedIn()) topics.add(topic)
                4 -> if (UserProfile.isSubscriber()) topics.add(topic)
            }
        }
        return topics
    }

    /**
     * Add a notification topic to the list of subscribed ones
     * @param topic To add to the subscribed list
     */
    @Synchronized
    fun addSubscribedTopic(topic: NotificationTopic) {
        subscribedTopics.add(topic.id)
        _topicSubscriptions.postValue(subscribedTopics.toSet())
    }

    /**
     * Removes a topic from the subscribed topics list
     * @param topic Notification topic to be removed
     */
    @Synchronized
    fun removeSubscribedTopic(topic: NotificationTopic) {
        subscribedTopics.remove(topic.id)
        _topicSubscriptions.postValue(subscribedTopics.toSet())
    }

    /**
     * Clears subscribed topics list
     */
    @Synchronized
    fun clearSubscribedTopics() {
        subscribedTopics.clear()
        _topicSubscriptions.postValue(subscribedTopics.toSet())
    }

    /**
     * Checks if a notification topic id exists in the subscribed topics
     * @param topic Notification topic to check if it's in the subscribed notifications
     */
    @Synchronized
    fun isTopicSubscribed(topic: NotificationTopic): Boolean {
        return subscribedTopics.contains(topic.id)
    }

    /**
     * Checks if then there are notification topics for users with higher status,
     * this is, that tre are notification topics but the one for the current user
     * status is empty.
     * @return Boolean indicating if the user has notifications not available for them due to
     * user higher status.
     */
    fun hasOnlyHigherSegmentTopics(): Boolean {
        // True only when topics exist but none fit the current user, and the user is either not
        // logged in or not a subscriber.
        return getNotificationTopics().isEmpty() &&
            notificationTopics.isNotEmpty() &&
            (!UserProfile.isSubscriber() || !UserProfile.isLoggedIn())
    }

    /**
     * Gets a list of notification topics cross requesting the article block topics with the
     * user topics
     * @param block Block from the article to get the topics
     */
    fun getTopicsForBlock(block: Block): List<NotificationTopic> {
        val result = mutableListOf<NotificationTopic>()
        val validNotificationTopics = getNotificationTopics()

        // A block with no topics of its own gets every topic available to the user.
        if (block.notificationTopics.isEmpty()) {
            result.addAll(getNotificationTopics())
        } else {
            block.notificationTopics.forEach { blockTopic ->
                try {
                    // Matches by label, not id. A block topic with no match adds nothing, and
                    // duplicate block topics add the match again.
                    validNotificationTopics.forEach { topic ->
                        if (topic.label == blockTopic) result.add(topic)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        return result
    }

    /**
     * Gets the notification frequency
     * @return Number indicating the frequency
     */
    fun getNudgeFrequency(): Int {
        val config = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
        val notificationConfig = config.getJsonObject("notification")
        // The profile config is parsed again on every call, and there is no caching here.
        return notificationConfig.getInt("nudge_frequency")
    }

    /**
     * Gets the notification nudge prompt title
     * @return the title, if the title is empty, then the default notification_prompt_header
     * will be used
     */
    fun getNudgeTitle(context: Context): String {
        val config = JsonParser.parseString(Prefs.getProfileConfig()).asJsonObject
        val notificationConfig = config.getJsonObject("notification")
        val title = notificationConfig.getString("nudge_title")
        // An empty configured title falls back to the notification_prompt_header string resource.
        return title.ifEmpty { context.getString(R.string.notification_prompt_header) }
    }

    /**
     * Gets the notification prompt count for a notification topic
     * @param id the topic id to get the count
     * @return the count for the topic id
     */
    fun getNotificationPromptCount(id: String): Int {
        return notificationPromptCounts[id] ?: 0
    }

    /**
     * Increases the notification prompt count for a notification topic
     * @param topicId The topic id to add the count
     */
    private fun increaseNotificationPromptCount(topicId: String) {
        val count = getNotificationPromptCount(topicId)
        notificationPromptCounts[topicId] = count + 1
    }

    /**
     * Resets the notification prompt count for a notification topic
     * @param topicId the topic id to reset the count
     */
    private fun resetNotificationPromptCount(topicId: String) {
        // Resets to 1, not 0, because the prompt being shown now counts as the first in the new
        // cycle.
        notificationPromptCounts[topicId] = 1
    }

    /**
     * Gets the notification prompt for an article
     * @param article The article to get the notification prompt
     * @param verifyFrequency flag to indicate if the topic should check the frequency
     */
    fun getNotificationPromptsForArticle(
        article: Article,
        verifyFrequency: Boolean
    ): List<NotificationTopic> {
        val notificationPrompts = mutableListOf<NotificationTopic>()
        val topics = getNotificationTopics()

        topics.forEach { topic ->
            for (tag in article.sectionTags) {
                // A topic is added at most once per article, on the first section tag that
                // matches.
                if (topic.sections.contains(tag) && !notificationPrompts.contains(topic)) {
                    // When the frequency check fails, the loop stops for this topic, so its
                    // counter advances only once for the article.
                    if (verifyFrequency && !verifyTopicFrequency(topic)) break
                    notificationPrompts.add(topic)
                    break
                }
            }
        }

        return notificationPrompts
    }

    /**
     * Verifies the frequency for a notification topic
     *
     * @param topic Topic to verify the frequency
     * @return Boolean indicating if should be added to the list to be displayed
     */
    private fun verifyTopicFrequency(topic: NotificationTopic): Boolean {
        // Counts the articles that match each topic. With frequency 3, the counter runs 0, 1, 2,
        // 3, 1, 2, 3: the check passes at 0, fails at 1 and 2, and passes again at 3, so a prompt
        // shows on every third match after the first.
        val frequency = getNudgeFrequency()
        // A frequency of 0 turns prompts off and leaves the counters unchanged.
        if (frequency == 0) return false
        val counter = getNotificationPromptCount(topic.id)

        return if (counter == 0) {
            increaseNotificationPromptCount(topic.id)
            true
        } else if (frequency <= counter) {
            resetNotificationPromptCount(topic.id)
            true
        } else {
            increaseNotificationPromptCount(topic.id)
            false
        }
    }

    /**
     * Clears the notification topics and prompt counts
     */
    fun clearData() {
        // Subscribed topics are not cleared here; use clearSubscribedTopics() for that.
        notificationTopics.clear()
        notificationPromptCounts.clear()
    }
}
