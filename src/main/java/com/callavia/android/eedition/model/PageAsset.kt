/*
 * Describes one page image or cutout, with a mutable bitmap that stays null until set.
 */
package com.callavia.android.eedition.model

import android.graphics.Bitmap

class PageAsset(
    val id : String,
    val type : String,
    val url : String?,
    val title : String,
    val byline : String,
    var bitmap : Bitmap? = null)
