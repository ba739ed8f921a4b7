package com.callavia.android.sections.model

data class SectionTopic(
    val title: String = "",
    private val feedUrl: String = "",
    private val link: String = "",
    val webkitView: Boolean = false,
    var icon: String = "",
) {
    val url: String get() = when {
        // An empty link falls back to feedUrl, so a topic built with only feedUrl still yields a
        // link; if both are empty the result is empty.
        link.isEmpty() -> feedUrl
        else -> link
    }

    // equality only looks at title, feedUrl and link
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes keeps equals symmetric, since a subclass instance never equals a
        // SectionTopic.
        if (javaClass != other?.javaClass) return false
        other as SectionTopic
        if (title != other.title) return false
        if (feedUrl != other.feedUrl) return false
        return link == other.link
    }

    override fun hashCode(): Int {
        // Hashes the same three fields equals compares, so icon and webkitView never affect set or
        // map lookups.
        var result = title.hashCode()
        result = 31 * result + feedUrl.hashCode()
        result = 31 * result + link.hashCode()
        return result
    }
}
