/*
 * Draws page dots for a ViewPager2. attachToPager registers callbacks that copy the pager's page
 * count and current page into count and current, then request a re-measure and redraw. onMeasure
 * sizes the view from count, and onDraw centres the row of dots in whatever width the view gets.
 */
package com.callavia.android.articledetail.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/** A row of dots under a pager, one per page, the current one filled. */
class PagerIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Dot diameter, converted from 8dp to pixels; the gap between dots equals one diameter.
     */
    private val dot = 8 * resources.displayMetrics.density
    private var count = 0
    private var current = 0

    /**
     * The adapter must be set on the pager before this is called: with a null adapter no data
     * observer is registered, and count stays 0 even after pages arrive.
     */
    fun attachToPager(pager: ViewPager2) {
        fun update() {
            count = pager.adapter?.itemCount ?: 0
            current = pager.currentItem
            requestLayout()
            invalidate()
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = update()
        })
        pager.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = update()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()
        })
        // Initial sync, so the dots are right before any page change or data event.
        update()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, 5 pages at density 2 gives a dot of 16px, a desired width of 160 and a
        // height of 32; resolveSize lets the parent's spec override these.
        setMeasuredDimension(resolveSize((count * 2 * dot).toInt(), widthMeasureSpec), resolveSize((2 * dot).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // With zero or one page nothing is drawn, though the measured space is kept.
        if (count < 2) return
        // Dots sit 2 dots apart, so the row spans (2n−1) dots. For example, width 200, 3 dots of
        // 16px: the span is 80, start is 60, and the centres fall at 68, 100 and 132.
        val start = (width - (count * 2 - 1) * dot) / 2
        for (i in 0 until count) {
            paint.color = if (i == current) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(start + i * 2 * dot + dot / 2, height / 2f, dot / 2, paint)
        }
    }
}
