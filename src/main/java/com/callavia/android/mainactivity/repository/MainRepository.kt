package com.callavia.android.mainactivity.repository

/**
 * This interface holds methods that control the Main Data Source.
 */

interface MainRepository {
    /**
     * Saves the playback position, in seconds, for a video asset for the signed-in user.
     */
    suspend fun setVideoMarker(assetId: String, timestamp: Long, authToken: String)
    suspend fun getPublicIp(): String
    /**
     * Returns version and name pairs for the given app profile.
     */
    suspend fun getAppManProfiles(profile: String): List<Pair<Int, String>>
}
