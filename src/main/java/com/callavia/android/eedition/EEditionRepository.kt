/*
 * Suspending contract for loading e-edition publications, editions and a merged PDF's status and
 * file.
 */
package com.callavia.android.eedition

import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.Publication

interface EEditionRepository {
    suspend fun getPublications(): List<Publication>
    suspend fun getEditions(pubId: String): List<Edition>
    suspend fun getPdfFile(id: String): Pair<String, String>
}
