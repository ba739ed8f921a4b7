/*
 * Holds one edition's fields, each defaulting to an empty string, and turns its yyyy-MM-dd
 * editionDate into a display date.
 */
package com.callavia.android.eedition.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Edition(
    val id: String = "",
    val title: String = "",
    val url: String = "",
    val editionDate: String = "",
    val preview: String = ""
) {
    /**
     * Computed once at construction. The date has no backing field, so reading it here works
     * despite its later declaration.
     */
    val formattedDate: String =
        SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date)

    private val date: Date
        get() {
            return try {
                // An empty or unparsable editionDate throws, and the catch then yields Date(1000).
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(editionDate)!!
            } catch (e: Exception) {
                Date(1000)
            }
        }
}
