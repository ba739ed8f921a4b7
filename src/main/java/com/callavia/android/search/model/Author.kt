/*
 * Carries an author's profile as strings. It writes them to a Parcel and reads them back in the
 * same field order, with CREATOR as the Parcelable factory.
 */
package com.callavia.android.search.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable so it can be passed to AuthorActivity; only the id is needed to load the rest.
 */
data class Author(
    val id: String,
    val screenName: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val title: String = "",
    val avatarUrl: String = "",
    val byline: String = ""
) : Parcelable {

    /**
     * The reads must match writeToParcel's order exactly. A null string read back becomes empty,
     * so every field is non-null after unparcelling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(screenName)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(title)
        parcel.writeString(avatarUrl)
        parcel.writeString(byline)
    }

    /**
     * Zero means the contents hold no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Author> {
        override fun createFromParcel(parcel: Parcel): Author = Author(parcel)

        override fun newArray(size: Int): Array<Author?> = arrayOfNulls(size)
    }
}
