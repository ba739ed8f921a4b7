package com.callavia.android.appsetup.model

/**
 * A push topic; sections holds the section keys ("news", "news/local") it is offered for.
 */
data class NotificationTopic(
    val id: String,
    val label: String,
    val description: String,
    val userSegment: Int,
    val sections: Set<String>
)
