package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.sin

/**
 * Full-bleed splash: dark radial wash + moving teal/green/gold ambient light, the car drawn via Canvas,
 * with a light trail that cycles after the reveal. Time-based; frames are requested until the exit
 * animation finishes.
 */
class SplashView(context: Context, carRes: Int, private val subtitle: String) : View(context) {

    /**
     * A decode failure leaves this null. Layout still runs, with a height of 0.38 × width, but no
     * bitmap is drawn.
     */
    private val car: Bitmap? = try {
        BitmapFactory.decodeResource(resources, carRes)
    } catch (t: Throwable) { null }

    private val dp = resources.displayMetrics.density
    private var startedAt = 0L
    private var leavingAt = 0L
    private var background: Shader? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.02f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GOLD
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        letterSpacing = 0.45f
    }
    private val rect = RectF()

    init {
        // The touch listener below returns true for every event, so all touches are consumed here
        // and never reach views underneath.
        isClickable = true
        // Lifting a touch anywhere on the view starts the exit fade.
        setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_UP) leave(); true }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Rebuilt on every size change. The centre sits at 42% of the height, matching the car's
        // vertical centre, and the radius is 0.75 × the larger side.
        background = android.graphics.RadialGradient(
            w / 2f, h * 0.42f, maxOf(w, h) * 0.75f,
            intArrayOf(BG_CENTER, BG_MID, BG_EDGE),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
    }

    /** Start the hide-and-remove; safe to call more than once. */
    fun leave() { if (leavingAt == 0L) leavingAt = SystemClock.uptimeMillis() }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The timeline starts at the first drawn frame, not at construction, so time before attach
        // does not count.
        if (startedAt == 0L) startedAt = now
        val elapsed = (now - startedAt).toFloat()
        // Auto-exit starts once SHOW_MS is reached. leavingAt is only set while it is still 0, so
        // a tap-started exit keeps its earlier time.
        if (leavingAt == 0L && elapsed >= SHOW_MS) leavingAt = now

        val exit = if (leavingAt == 0L) 0f else {
            ((now - leavingAt).toFloat() / FADE_MS).coerceIn(0f, 1f)
        }
        // Returning here skips postInvalidateOnAnimation, which ends the frame loop once the fade
        // is done.
        if (exit >= 1f) { (parent as? ViewGroup)?.removeView(this); return }
        // With exit 0.5, ease gives 0.875, so alpha is 0.125. The view is mostly gone halfway
        // through FADE_MS.
        alpha = 1f - ease(exit)

        val w = width.toFloat(); val h = height.toFloat()
        val unit = minOf(w, h)

        // Background wash.
        paint.shader = background
        c.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        // Three drifting ambient-light blobs — teal / green / gold.
        val t = elapsed / 1000f
        light(c, w * (0.22f + 0.06f * sin(t * 0.9f)), h * (0.28f + 0.05f * sin(t * 0.7f + 1f)),
            unit * 0.55f, TEAL_A)
        light(c, w * (0.80f + 0.05f * sin(t * 0.8f + 2f)), h * (0.70f + 0.06f * sin(t * 0.6f)),
            unit * 0.60f, GREEN_A)
        light(c, w * (0.65f + 0.07f * sin(t * 0.5f + 4f)), h * (0.18f + 0.04f * sin(t * 0.9f + 3f)),
            unit * 0.40f, GOLD_A)

        // Car: wide on portrait, narrower on landscape. Slides in from the left while a
        // light trail races across it.
        val portrait = h > w
        val cx = w / 2f
        val carW = if (portrait) w * 0.90f else minOf(w * 0.62f, unit * 1.25f)
        // Keeps the bitmap's aspect ratio. For example, a 1000×400 bitmap at carW 900 gives carH
        // 360.
        val carH = car?.let { it.height * carW / it.width } ?: carW * 0.38f
        val reveal = ease((elapsed / 900f).coerceIn(0f, 1f))
        // At the start, the car is offset left by 12% of the width in portrait and 75% in
        // landscape. The offset shrinks to 0 as reveal reaches 1.
        val slide = (1f - reveal) * w * (if (portrait) 0.12f else 0.75f)
        val carLeft = cx - carW / 2f - slide
        val carTop = h * 0.42f - carH / 2f

        // Soft glow grounding the car.
        light(c, cx, carTop + carH * 0.93f, carW * 0.55f, Color.argb((reveal * 90).toInt(), 0, 229, 160))

        // A shooting light trail (dashes) that runs across the car as it enters, then keeps
        // cycling once the car is in place.
        ring.strokeCap = Paint.Cap.ROUND
        val lead = carLeft + carW * 0.08f
        for (i in 0 until 7) {
            val y = carTop + carH * (0.18f + i * 0.11f)
            // Every third streak is gold, the rest mint.
            val tint = i % 3
            // Speed runs from 1.0 while entering down to 0.35 once revealed. Adding i × 0.37
            // staggers the streaks. The % 1f wraps each streak back to the lead edge.
            val progress = (elapsed / 900f * (0.35f + 0.65f * (1f - reveal)) + i * 0.37f) % 1f
            val len = carW * (0.25f + (i % 3) * 0.12f)
            val end = lead - carW * 0.70f * progress
            ring.strokeWidth = (2f + (i % 2)) * dp
            // Fades as a streak travels, and all streaks fade in over the first 300 ms.
            ring.color = Color.argb((160 * (1f - progress) * minOf(1f, elapsed / 300f)).toInt(),
                if (tint == 2) 255 else 128, if (tint == 2) 200 else 255, if (tint == 2) 87 else 216)
            c.drawLine(end - len, y, end, y, ring)
        }

        car?.let {
            rect.set(carLeft, carTop, carLeft + carW, carTop + carH)
            // Only the portrait car fades in; landscape shows it immediately.
            if (portrait) paint.alpha = (255 * reveal).toInt()
            c.drawBitmap(it, null, rect, paint)
            // Restored because this paint is shared with the lights and the progress bar.
            paint.alpha = 255
        }

        // Wordmark — rises in, paced past the light-trail reveal.
        val tIn = ease(((elapsed - 450f) / 700f).coerceIn(0f, 1f))
        title.textSize = unit * (if (portrait) 0.11f else 0.085f)
        title.alpha = (255 * tIn).toInt()
        // This is the text baseline. It starts 30 dp lower and rises as tIn reaches 1.
        val tTop = carTop + carH + title.textSize * 1.25f + (1f - tIn) * 30f * dp
        title.shader = android.graphics.LinearGradient(cx - unit * 0.3f, 0f, cx + unit * 0.3f, 0f,
            Color.WHITE, 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP)
        c.drawText(NAME, cx, tTop, title)

        // Tagline.
        val sIn = ease(((elapsed - 750f) / 700f).coerceIn(0f, 1f))
        sub.textSize = unit * (if (portrait) 0.048f else 0.038f)
        sub.alpha = (255 * sIn).toInt()
        // Shifted right by 0.22 × text size rather than drawn at the exact centre.
        c.drawText(subtitle.uppercase(), cx + sub.textSize * 0.22f, tTop + sub.textSize * 2.1f + (1f - sIn) * 20f * dp, sub)

        // Progress bar.
        val barW = unit * (if (portrait) 0.60f else 0.42f)
        val barY = if (portrait) h * 0.86f else h - unit * 0.09f
        val progress = (elapsed / SHOW_MS).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF.toInt()
        rect.set(cx - barW / 2f, barY, cx + barW / 2f, barY + 3f * dp)
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = android.graphics.LinearGradient(cx - barW / 2f, 0f, cx + barW / 2f, 0f,
            0xFF00E5A0.toInt(), GOLD, Shader.TileMode.CLAMP)
        // The filled width follows the eased progress, so it fills fast early. At half of SHOW_MS
        // it is already 87.5% full.
        rect.right = cx - barW / 2f + barW * ease(progress)
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = null; paint.color = Color.WHITE

        // Requests a frame on every draw until the removal above returns early.
        postInvalidateOnAnimation()
    }

    private fun light(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // A RadialGradient radius must be greater than 0, so zero-size or fully transparent lights
        // are skipped.
        if (r <= 0f || Color.alpha(color) == 0) return
        // Fades to the same RGB at zero alpha, so the edge blends without a dark fringe.
        paint.shader = android.graphics.RadialGradient(x, y, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, paint)
        paint.shader = null
    }

    /** Cubic ease-out. */
    private fun ease(x: Float): Float { val v = 1f - x; return 1f - v * v * v }

    companion object {
        // How long the intro shows before it starts leaving. Skip any time by tapping:
        // lifting a touch anywhere on the view starts the exit.
        const val SHOW_MS = 2600f
        const val FADE_MS = 450L
        const val NAME = "myCarConnect"

        private const val BG_CENTER = 0xFF0E4A44.toInt()
        private const val BG_MID = 0xFF082A2C.toInt()
        private const val BG_EDGE = 0xFF04090D.toInt()
        private const val TEAL_A = 0x3300E5A0
        private const val GREEN_A = 0x2A1DE9B6
        private const val GOLD_A = 0x1FFFC857
        private const val GOLD = 0xFFFFC857.toInt()

        /** Shown once per process. */
        @Volatile
        var shown = false

        fun showOnce(root: ViewGroup, carRes: Int, subtitle: String) {
            if (shown) return
            // Set before adding the view, so any later call in this process returns without adding
            // a second splash.
            shown = true
            // -1 is MATCH_PARENT, so the splash covers the whole root.
            root.addView(SplashView(root.context, carRes, subtitle), ViewGroup.LayoutParams(-1, -1))
        }
    }
}
