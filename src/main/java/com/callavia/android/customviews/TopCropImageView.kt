package com.callavia.android.customviews

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that scales its picture to fill the width and height like centerCrop, but keeps
 * the top edge in view and crops only the bottom (or the sides).
 */
class TopCropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    init {
        // MATRIX makes the view draw with the imageMatrix set in setFrame, unchanged.
        scaleType = ScaleType.MATRIX
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        drawable?.let { d ->
            val viewWidth = (r - l - paddingLeft - paddingRight).toFloat()
            val viewHeight = (b - t - paddingTop - paddingBottom).toFloat()
            // Drawables with no intrinsic size (colour drawables report -1) are left unscaled.
            if (d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
                // The larger ratio fills both sides. Example: a 100×50 view and a 200×200 image
                // give max(0.5, 0.25) = 0.5. The image becomes 100×100 and its bottom 50 is
                // cropped.
                val scale = maxOf(viewWidth / d.intrinsicWidth, viewHeight / d.intrinsicHeight)
                imageMatrix = Matrix().apply {
                    setScale(scale, scale)
                    // Centres horizontally. The vertical offset of 0 keeps the top edge in view.
                    postTranslate((viewWidth - d.intrinsicWidth * scale) / 2f, 0f)
                }
            }
        }
        return changed
    }
}
