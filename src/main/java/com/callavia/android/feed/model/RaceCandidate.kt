package com.callavia.android.feed.model

/**
 * A candidate of an election race card with the vote totals.
 */
data class RaceCandidate(
    val uuid: String,
    val name: String,
    val photoUrl: String,
    val incumbent: Boolean,
    val totalVotes: Int,
    val votesPercentage: Double
)
