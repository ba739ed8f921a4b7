/*
 * Election asset fields the detail screen reads, picture size included.
 */
package com.callavia.android.electiondetail

data class ElectionStats(
    val uuid: String,
    val type: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val width: Int,
    val height: Int
)
