/*
 * The image is fitted with FIT_CENTER, and the frame is kept in view coordinates. The first draw
 * after a new bitmap places the frame inside the image bounds. Touches then drag a corner or the
 * whole frame, clamped to those bounds. getCroppedImage maps the frame back through the inverse
 * image matrix to bitmap pixels.
 */
package com.callavia.android.eedition.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * The page image with a crop frame over it: drag a corner to size the frame, drag inside it to
 * move it; [getCroppedImage] gives the part of the bitmap under the frame.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val frame = RectF()
    /**
     * 48 dp in pixels. It is both the reach for grabbing a corner and the smallest side a corner
     * drag leaves.
     */
    private val touchSlop = 48 * resources.displayMetrics.density
    private val border = Paint().apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 3f }
    private val shade = Paint().apply { color = 0x88000000.toInt() }
    /**
     * The corner being dragged: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, and -1 for
     * moving the whole frame.
     */
    private var corner = -1
    private var lastX = 0f
    private var lastY = 0f

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /** The image's bounds on screen; the frame starts inset by a tenth of them. */
    private fun imageBounds(): RectF {
        val d = drawable ?: return RectF()
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        // imageMatrix maps drawable pixels into the content box, then the padding is added; a 1000
        // by 500 image in a 540 wide box scales to 540 by 270.
        imageMatrix.mapRect(r)
        r.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        return r
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        frame.setEmpty()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawable == null) return
        // With 540 by 270 bounds, the insets are 54 and 27, leaving a 432 by 216 frame.
        if (frame.isEmpty) imageBounds().let { frame.set(it); frame.inset(it.width() / 10, it.height() / 10) }
        val outside = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            // The outer rectangle runs clockwise and the frame counter-clockwise, so under the
            // default winding rule the frame is a hole and only the outside is shaded.
            addRect(frame, Path.Direction.CCW)
        }
        canvas.drawPath(outside, shade)
        canvas.drawRect(frame, border)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val corners = listOf(frame.left to frame.top, frame.right to frame.top, frame.left to frame.bottom, frame.right to frame.bottom)
                corner = corners.indexOfFirst { abs(it.first - x) < touchSlop && abs(it.second - y) < touchSlop }
                // A press outside the frame and away from the corners is refused, so the view gets
                // no more events for that gesture.
                if (corner < 0 && !frame.contains(x, y)) return false
            }
            MotionEvent.ACTION_MOVE -> {
                val bounds = imageBounds()
                // Corner drags keep each edge between the image edge and touchSlop from the
                // opposite edge. A whole-frame drag clamps its step so no edge leaves the image
                // bounds.
                when (corner) {
                    0 -> { frame.left = x.coerceIn(bounds.left, frame.right - touchSlop); frame.top = y.coerceIn(bounds.top, frame.bottom - touchSlop) }
                    1 -> { frame.right = x.coerceIn(frame.left + touchSlop, bounds.right); frame.top = y.coerceIn(bounds.top, frame.bottom - touchSlop) }
                    2 -> { frame.left = x.coerceIn(bounds.left, frame.right - touchSlop); frame.bottom = y.coerceIn(frame.top + touchSlop, bounds.bottom) }
                    3 -> { frame.right = x.coerceIn(frame.left + touchSlop, bounds.right); frame.bottom = y.coerceIn(frame.top + touchSlop, bounds.bottom) }
                    else -> frame.offset(
                        (x - lastX).coerceIn(bounds.left - frame.left, bounds.right - frame.right),
                        (y - lastY).coerceIn(bounds.top - frame.top, bounds.bottom - frame.bottom)
                    )
                }
                invalidate()
            }
        }
        // Also set on the press, so the first move is measured from where the finger went down.
        lastX = x
        lastY = y
        return true
    }

    /** The bitmap under the frame, in the bitmap's own pixels. */
    fun getCroppedImage(): Bitmap? {
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return null
        val inverse = Matrix()
        imageMatrix.invert(inverse)
        val r = RectF(frame.ifEmpty { imageBounds() })
        r.offset(-paddingLeft.toFloat(), -paddingTop.toFloat())
        inverse.mapRect(r)
        // Clamped so createBitmap's region lies inside the bitmap and is at least one pixel each
        // way; a frame never drawn crops the whole image.
        val left = r.left.toInt().coerceIn(0, bitmap.width - 1)
        val top = r.top.toInt().coerceIn(0, bitmap.height - 1)
        val w = r.width().toInt().coerceIn(1, bitmap.width - left)
        val h = r.height().toInt().coerceIn(1, bitmap.height - top)
        return Bitmap.createBitmap(bitmap, left, top, w, h)
    }

    private inline fun RectF.ifEmpty(other: () -> RectF) = if (isEmpty) other() else this
}
