/*
 * Holds a page's parsed detail and keeps the raw assets JSON private. getPageAssets turns that
 * JSON into PageAsset entries, keeping only those whose type is "cutout" or "image". Each entry
 * uses its JSON key as the id, and title and byline are taken from its nested properties object.
 * If assets is not a JSON object, the result is an empty list.
 */
package com.callavia.android.eedition.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString

class PageDetail(
    val uuid: String? = null,
    val title: String? = null,
    val sections: List<Any>? = null,
    val resources: ResourceModel? = null,
    val segments: List<Segment>? = null,
    private val assets: JsonElement
) {
    fun getPageAssets(): List<PageAsset> {
        val assetList = mutableListOf<PageAsset>()

        if (assets is JsonObject) {
            for ((key, value) in assets.entrySet()) {
                if (value == null) continue

                // Gson's asJsonObject throws for any element that is not an object, so every kept
                // entry must be an object.
                val obj = value.asJsonObject

                if (obj != null &&
                    (obj.getString("type") == "cutout" ||
                            obj.getString("type") == "image")
                ) {
                    // Entries are appended in the order entrySet iterates them, so the list
                    // follows the JSON key order.
                    assetList += PageAsset(
                        id = key,
                        type = obj.getString("type"),
                        url = obj.getString("url"),
                        title = obj.getJsonObject("properties").getString("title"),
                        byline = obj.getJsonObject("properties").getString("byline")
                    )
                }
            }
        }
        return assetList
    }
}
