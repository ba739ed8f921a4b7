/*
 * Declares suspending calls to the push service for registering or replacing a device token and
 * for reading and changing that token's topic subscriptions.
 */
package com.callavia.android.mainactivity.repository

import com.callavia.android.appsetup.model.NotificationTopic

/**
 * This interface holds the push notification token and topic requests.
 */
interface NotificationRepository {
    suspend fun registerFirebaseToken(token: String): Boolean
    suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean
    suspend fun getSubscribedTopics(token: String): List<NotificationTopic>
    /**
     * NotificationViewModel records the topic locally only when this returns true.
     */
    suspend fun subscribe(token: String, topicId: String): Boolean
    suspend fun unsubscribe(token: String, topicId: String): Boolean
    suspend fun getFirebaseToken(): String
}
