/*
 * Room entity for a saved item, keyed by id. The raw date string is re-parsed on each read of
 * timeStamp, with a fixed fallback so display never throws.
 */
package com.callavia.android.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

@Entity
class Bookmark(
    @PrimaryKey val id: String,
    val title: String?,
    val date: String?,
    val previewUrl: String?,
    val contentType: String?,
    val mediaUrl: String?,
    var synced: Boolean = false
) {
    /**
     * Tries the RFC-style pattern first, then ISO-8601 with an offset; a null date or failure of
     * both yields Date(1000).
     */
    private val dateObject: Date
        get() {
            return try {
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(this.date!!)!!
            } catch (e: Exception) {
                try {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault()).parse(this.date!!)!!
                } catch (e: Exception) {
                    Date(1000)
                }
            }
        }

    val timeStamp: String
        get() = SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(dateObject)

    /**
     * For example, "video" becomes "videos", while "html" stays unpluralised.
     */
    fun getList(): String =
        if (contentType != "html") "${contentType}s" else "html"

    /**
     * Only id decides equality, so rows differing in synced or any other field are equal; hashCode
     * matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Bookmark

        return id == other.id
    }

    override fun hashCode(): Int {
        return Objects.hash(id)
    }
}
