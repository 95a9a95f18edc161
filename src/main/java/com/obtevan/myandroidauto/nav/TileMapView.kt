/*
 * Turns finger touches into map pan, zoom and rotation, and leaves drawing and map state to the
 * renderer. The view passes its size and every draw to the renderer. Each touch event goes first
 * to the scale detector, then to the twist handling when two or more fingers are down, and only
 * then to the one-finger pan logic. The `pinched` and `dragging` flags and the last touch point
 * carry state between events. A new ACTION_DOWN clears them, so a pan can only begin with a fresh
 * first finger.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Finger-panned, pinch-zoomed map surface. All the real work is in [MapRenderer]; this just
 * feeds it touches and asks it to draw.
 *
 * Gestures:
 *  • one-finger drag — pan;
 *  • two-finger pinch — zoom;
 *  • two-finger twist — rotate.
 *
 * [onUserPan] fires when a pan starts, [onUserRotate] when a twist starts.
 */
class TileMapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The tile lambda reads `tileUrl` each time it runs, so a new source is used for later tile
     * requests. The second lambda uses postInvalidate, so the renderer can ask for a redraw from
     * any thread.
     */
    val renderer = MapRenderer(context, { x, y, z -> tileUrl(x, y, z) }) { postInvalidate() }

    /** Where map tiles come from. Defaults to OpenStreetMap. */
    @Volatile var tileUrl: (Int, Int, Int) -> String = TileCache.OSM_TILES

    /** Fired when a one-finger drag turns into a pan. */
    var onUserPan: (() -> Unit)? = null
    /** Fired when a two-finger twist turns into a rotation. */
    var onUserRotate: (() -> Unit)? = null

    private var dragging = false
    private var pinched = false
    private var lastX = 0f
    private var lastY = 0f

    private var twisting = false
    private var twistAngle = 0f

    /**
     * Keeps the renderer's viewport in step with the view. Until the first layout, the renderer
     * keeps whatever size it started with.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        renderer.width = w
        renderer.height = h
    }

    override fun onDraw(canvas: Canvas) = renderer.renderTo(canvas)

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Worked case: scale 1.0 with factor 1.5 gives 1.5. That is at least 1.41, so zoom
            // goes up one level and scale halves to 0.75. The result stays inside the 0.71 to 1.41
            // band.
            var scale = renderer.scale * detector.scaleFactor
            // Climb or drop whole zoom levels once the gesture has pushed past one.
            while (scale >= ZOOM_STEP_UP && renderer.zoom < MAX_ZOOM) {
                renderer.zoom += 1
                scale /= 2f
            }
            while (scale <= ZOOM_STEP_DOWN && renderer.zoom > MIN_ZOOM) {
                renderer.zoom -= 1
                scale *= 2f
            }
            // At the ends of the zoom range, don't leave a stretched half-scale in effect.
            val floor = if (renderer.zoom <= MIN_ZOOM) 1f else ZOOM_STEP_DOWN
            val ceiling = if (renderer.zoom >= MAX_ZOOM) 1f else ZOOM_STEP_UP
            renderer.scale = scale.coerceIn(floor, ceiling)
            invalidate()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Drop the leftover stretch once the pinch ends.
            renderer.scale = 1f
            invalidate()
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        // Two-finger twist rotates the map. Finger separation is ignored here —
        // that's the pinch-zoom above.
        if (e.pointerCount >= 2) {
            // This is the angle of the line from pointer index 0 to pointer index 1, in degrees
            // from −180 to 180.
            val angle = Math.toDegrees(
                atan2(
                    (e.getY(1) - e.getY(0)).toDouble(),
                    (e.getX(1) - e.getX(0)).toDouble(),
                ),
            ).toFloat()
            when (e.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    twistAngle = angle
                    twisting = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Kotlin's % keeps the sign of its left operand, hence the +540. Example:
                    // angle 170 and twistAngle −170 give 340, then 880 % 360 = 160, minus 180
                    // gives −20.
                    val delta = ((angle - twistAngle) % 360f + 540f) % 360f - 180f   // normalise to ±180°
                    if (twisting) {
                        // Twisting right (positive screen delta) turns the map right → heading decreases.
                        renderer.rotation = ((renderer.rotation - delta) % 360f + 360f) % 360f
                        twistAngle = angle
                        invalidate()
                    } else if (abs(delta) > TWIST_START_DEG) {
                        twisting = true
                        twistAngle = angle
                        onUserRotate?.invoke()
                    }
                }
            }
        }
        // Once two fingers or a pinch have been seen, `pinched` stays true until the next
        // ACTION_DOWN. This blocks panning by the finger left behind.
        if (scaler.isInProgress || e.pointerCount > 1) {
            pinched = true
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = e.x
                lastY = e.y
                dragging = false
                pinched = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (pinched) return true          // a finger lifting mid-pinch is not a pan
                // dx and dy are the previous position minus the current one, so panBy gets the
                // opposite of finger motion. lastX and lastY are not updated before the threshold
                // is crossed, so the first pan includes all travel since touch-down.
                val dx = lastX - e.x
                val dy = lastY - e.y
                // 12 pixels of travel before a touch counts as a pan (so taps still work).
                if (dragging || abs(dx) + abs(dy) > 12f) {
                    if (!dragging) onUserPan?.invoke()
                    dragging = true
                    renderer.panBy(dx, dy)
                    lastX = e.x
                    lastY = e.y
                    invalidate()
                }
            }
        }
        return true
    }

    private companion object {
        const val MAX_ZOOM = 18

        const val MIN_ZOOM = 3

        /** Degrees of finger twist before a rotation gesture is recognised. */
        const val TWIST_START_DEG = 12f

        /**
         * After a step up at 1.41, the halved scale of 0.705 is just under 0.71 and gets clamped
         * to it. In the same way, a step down at 0.71 doubles to 1.42 and is clamped to 1.41.
         */
        const val ZOOM_STEP_UP = 1.41f

        const val ZOOM_STEP_DOWN = 0.71f
    }
}
