/*
 * Draws its text in onDraw rather than through TextView's layout, measuring it against the padded
 * width on every frame. Scrolling is driven by uptime since the first scrolling frame, not by an
 * animator.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

// Single-line TextView that scrolls text too wide to fit, after a short pause.
// Text that fits, or any text with glide off, is drawn static, centered when the
// gravity is center-horizontal.
class ScrollingTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var startedAt = 0L
    /**
     * Speed and the gap between copies scale with density, e.g. 72 px/s and 96 px at density 2.
     */
    private val speedPxPerSec = 36f * resources.displayMetrics.density
    private val gapPx = 48f * resources.displayMetrics.density
    var glide = true

    init {
        isSingleLine = true
        ellipsize = null
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        // Resetting the clock makes new text pause again before it scrolls.
        startedAt = 0L
    }

    override fun onDraw(canvas: Canvas) {
        val text = text?.toString().orEmpty()
        if (text.isEmpty()) return
        paint.color = currentTextColor
        val textW = paint.measureText(text)
        val viewW = (width - paddingLeft - paddingRight).toFloat()
        // Baseline that centres the text vertically in the view.
        val baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.save()
        // Clipping to the padded area keeps scrolled text out of the padding.
        canvas.clipRect(paddingLeft, 0, width - paddingRight, height)
        if (textW <= viewW || !glide) {
            val offset = if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) {
                (viewW - textW) / 2f
            } else {
                0f
            }
            canvas.drawText(text, paddingLeft + offset, baseline, paint)
        } else {
            val now = SystemClock.uptimeMillis()
            // The clock starts at the first scrolling frame, not at setText.
            if (startedAt == 0L) startedAt = now
            val pause = PAUSE_MS
            val elapsed = (now - startedAt - pause).coerceAtLeast(0L)
            val cycle = textW + gapPx
            // With textW 400 at density 2, cycle is 496; ten seconds after the pause, 720 % 496
            // gives scroll 224.
            val scroll = (elapsed / 1000f * speedPxPerSec) % cycle
            val left = paddingLeft.toFloat() - scroll
            canvas.drawText(text, left, baseline, paint)
            // A second copy one cycle to the right fills in as the first scrolls off, so the loop
            // has no jump.
            canvas.drawText(text, left + cycle, baseline, paint)
            canvas.restore()
            // Requesting another frame keeps the scroll moving, while static text draws once.
            postInvalidateOnAnimation()
            return
        }
        canvas.restore()
    }

    private companion object {
        const val PAUSE_MS = 1500L
    }
}
