/*
 * Declares the suspending fetch operations used during app setup: the profile and main
 * configuration come back as raw strings, and section blocks, recent markers and live schedules
 * come back as parsed lists.
 */
package com.callavia.android.appsetup

import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Marker

interface ConfigRepository {
    suspend fun getProfile(versionSelected: Int) : String
    suspend fun getMainConfig(suffix: String) : String
    suspend fun getSectionAssets(suffix: String) : List<Block>
    suspend fun getRecentMarkers(authToken: String) : List<Marker>
    suspend fun getLiveVideoSchedule(url: String) : List<LiveSchedule>
    suspend fun getSectionFeed(url: String) : String
}
