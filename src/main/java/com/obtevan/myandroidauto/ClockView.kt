/*
 * Draws one of eighteen clock faces, chosen by design, on a black canvas and animates the change
 * from one face to another. A Runnable posted when the view attaches runs on each whole second. It
 * redraws and, while playing, moves to the next design. Horizontal flings move forward or back.
 * Both routes go through go, which records the old design and a transition style; for
 * TRANSITION_MS onDraw then composites old and new faces through drawLayer before drawing only the
 * new one. All faces draw with the same three Paint objects and one scratch Rect, so each helper
 * sets the typeface, size, colour, shader or blend mode it needs and resets whichever ones the
 * other faces assume.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Eighteen clock designs, drawn to fill whatever space the view gets.
 * Swipe sideways to move between them; [playing] advances them on a timer.
 */
class ClockView(context: Context) : View(context) {
    /**
     * The setter wraps any integer into 0 until DESIGNS, so go can pass design + 1 or design - 1
     * without checking. For example -1 becomes ((-1 % 18) + 18) % 18 = 17, and 18 becomes 0. Every
     * assignment also invalidates the view.
     */
    var design = 0
        set(value) { field = ((value % DESIGNS) + DESIGNS) % DESIGNS; invalidate() }
    var hud = false
        set(value) { field = value; invalidate() }
    /**
     * Read only by analogRound, analogSquare and analogWide, which copy it into mono while
     * drawing. Their ticks, numerals and hands then come out grey, and the other faces keep their
     * colours.
     */
    var white = false
        set(value) { field = value; invalidate() }
    /**
     * When set, secondDeg and secFrac add the millisecond fraction, and onDraw schedules a redraw
     * about every 33 ms for designs listed in movesSmoothly. Otherwise those faces move only on
     * each once-a-second tick.
     */
    var smooth = false
        set(value) { field = value; invalidate() }
    /**
     * Alarm time in epoch milliseconds. alarmText shows it only while it is later than the current
     * system time, so 0 or any past value hides the alarm on every face that shows one.
     */
    var alarmAt = 0L
        set(value) { field = value; invalidate() }

    /** Called with the new design after every change made by a swipe or the auto-slide. */
    var onDesignSwiped: ((Int) -> Unit)? = null

    /** Whether designs advance on their own every [slideMs]. */
    var playing = false
        set(value) { field = value; lastSlideAt = System.currentTimeMillis() }
    /**
     * Time of the last auto-advance. The playing setter resets it, so the first advance comes a
     * full slideMs after playback starts rather than on the next tick.
     */
    private var lastSlideAt = 0L
    /**
     * Runs once per whole second while the view is attached. The slideMs - 200 test leaves slack
     * because ticks fall near second boundaries: a tick that measures 4,990 ms since the last
     * slide advances now instead of one second later, so a 5,000 ms slide does not stretch to 6
     * seconds.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (playing && System.currentTimeMillis() - lastSlideAt >= slideMs - 200) {
                lastSlideAt = System.currentTimeMillis()
                // Picks a style in 0 until TRANSITIONS. Value 7 has no named constant and falls to
                // onDraw's else branch, which slides vertically the opposite way to T_SLIDE_UP.
                go(design + 1, Random.Default.nextInt(TRANSITIONS))
            }
            invalidate()
            // Schedules the next run for the next whole second of system time: 300 ms past a
            // second gives a delay of 1000 - 300 = 700 ms. The Runnable reposts itself, so it
            // keeps running until onDetachedFromWindow removes it.
            postDelayed(this, 1000 - System.currentTimeMillis() % 1000)
        }
    }

    /** Whether times are shown in 24-hour form; starts from the system setting. */
    var use24h = DateFormat.is24HourFormat(context)
    /** While set, colours are drawn as greys of their brightest channel. */
    private var mono = false
    /**
     * Maps colours only while mono is set. Each channel becomes the brightest one, so (200, 80,
     * 40) turns into (200, 200, 200); alpha is kept.
     */
    private fun col(c: Int): Int {
        if (!mono) return c
        val y = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        return Color.argb(Color.alpha(c), y, y, y)
    }

    /**
     * Shared text paint. fitSize, centred and several faces change its typeface, size, scale,
     * align, shader and xfermode. The code that sets align, shader or xfermode puts them back,
     * because later drawing in the same frame expects left align, no shader and normal blending.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    /**
     * Shared stroke paint for ticks, hands, arcs and segments. Round caps are its normal state;
     * gauge switches to butt caps only for its rainbow arc and then restores round.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle that every getTextBounds call overwrites, so it is read only right after
     * the call that filled it.
     */
    private val bounds = Rect()
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * Design being left, or -1 when no transition is running. go sets it, and onDraw clears it
     * once progress reaches 1.
     */
    private var fromDesign = -1
    /**
     * The T_ style to animate with. go sets it together with transitionAt, the system time the
     * transition began, and onDraw derives progress from the two.
     */
    private var transition = 0
    private var transitionAt = 0L

    /**
     * The detector's callbacks turn taps into clicks and wide horizontal flings into design
     * changes.
     */
    private val swipe = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown makes the detector receive the rest of the gesture; without
        // it no fling would be reported.
        override fun onDown(e: MotionEvent) = true
        // A tap goes to performClick, so a click listener set on the view still fires even though
        // this view consumes the touch stream.
        override fun onSingleTapUp(e: MotionEvent): Boolean { performClick(); return true }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // If the first event is missing, dx is 0 and the distance test below rejects the
            // fling.
            val dx = e2.x - (e1?.x ?: e2.x)
            // Needs at least 50 dp of sideways travel (100 px at density 2) and a fling at least
            // as fast sideways as up or down. Otherwise it returns false and scrolling-like
            // gestures pass through.
            if (abs(dx) >= 50 * resources.displayMetrics.density && abs(vx) >= abs(vy)) {
                // Flip the direction when the view is drawn mirrored.
                val sign = (if (dx < 0) 1 else -1) *
                    (if (scaleX < 0) -1 else 1)
                // A leftward swipe (dx < 0) gives sign 1, meaning the next design with the
                // slide-left animation. A rightward swipe gives the previous design sliding right.
                go(design + sign, if (sign > 0) T_SLIDE_LEFT else T_SLIDE_RIGHT)
                return true
            }
            return false
        }
    })

    /**
     * Posting tick here starts the once-a-second loop as soon as the view has a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(tick) // runs now, then on each whole second
    }

    /**
     * Removing the posted tick stops the loop from outliving the view; a re-attach posts it again.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    /**
     * The gesture detector sees every event first. View's default handling runs only when the
     * detector does not consume the event.
     */
    override fun onTouchEvent(event: MotionEvent) =
        swipe.onTouchEvent(event) || super.onTouchEvent(event)

    /**
     * Used by both swipes and auto-advance. fromDesign must be recorded before design is assigned:
     * the setter changes design, and assigning it first would make old and new the same.
     * onDesignSwiped receives the already wrapped value, and the animation request starts the
     * frames that onDraw keeps requesting until the transition ends.
     */
    private fun go(to: Int, style: Int) {
        fromDesign = design
        transition = style
        transitionAt = System.currentTimeMillis()
        design = to
        onDesignSwiped?.invoke(design)
        postInvalidateOnAnimation()
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.BLACK)
        // One Calendar per frame, so both layers of a transition show the same instant.
        val now = phoneNow()
        val w = width.toFloat()
        val h = height.toFloat()
        // Below 10 px in either direction only the black background is drawn.
        if (w < 10 || h < 10) return

        // With no transition (fromDesign < 0) progress is 1. Otherwise it is the elapsed share of
        // TRANSITION_MS clamped to 0..1: 350 ms after go it is 350 / 700 = 0.5.
        val progress = if (fromDesign < 0) 1f
        else ((System.currentTimeMillis() - transitionAt) / TRANSITION_MS.toFloat()).coerceIn(0f, 1f)

        // Finished or idle: forgets the old design and draws the current one directly. It keeps
        // refreshing at about 30 frames a second only when smooth is on and the design sweeps.
        if (progress >= 1f) {
            fromDesign = -1
            drawDesign(c, design, now, w, h)
            // Only refresh at the sweep rate if this design actually sweeps.
            if (smooth && movesSmoothly(design)) postInvalidateDelayed(33)
            return
        }

        // Smooth-step the progress so transitions ease in and out.
        val t = (1 - cos(progress * PI)).toFloat() / 2f
        // Uses eased t = (1 - cos(progress·π)) / 2, which starts and ends slowly: progress 0.25
        // gives about 0.146, 0.5 gives 0.5, and 1 gives 1. Each branch draws the old design first,
        // so the new one lands on top.
        when (transition) {
            // The old face grows to 1.3× while fading out, and the new one grows from 0.6× to full
            // size while fading in.
            T_ZOOM_IN -> {
                drawLayer(c, w, h, now, fromDesign, 1f - t, scale = 1f + 0.3f * t)
                drawLayer(c, w, h, now, design, t, scale = 0.6f + 0.4f * t)
            }
            // The old face shrinks to 0.6× while fading, and the new one shrinks from 1.4× down to
            // full size.
            T_ZOOM_OUT -> {
                drawLayer(c, w, h, now, fromDesign, 1f - t, scale = 1f - 0.4f * t)
                drawLayer(c, w, h, now, design, t, scale = 1.4f - 0.4f * t)
            }
            // A plain cross-fade at the same scale and position.
            T_FADE_IN -> {
                drawLayer(c, w, h, now, fromDesign, 1f - t)
                drawLayer(c, w, h, now, design, t)
            }
            // Uses raw progress, and only one face is drawn at a time. The old face fades out over
            // the first half, then the new one fades in: progress 0.25 gives the old face alpha
            // 0.5, and 0.75 gives the new face alpha 0.5.
            T_FADE_OUT -> {
                val layer = if (progress < 0.5f) fromDesign else design
                val alpha = if (progress < 0.5f) 1f - 2f * progress else 2f * progress - 1f
                drawLayer(c, w, h, now, layer, alpha)
            }
            // The old face moves left by w·t while the new one comes in from the right edge. At t
            // = 0.5 each face shows half its width.
            T_SLIDE_LEFT -> {
                drawLayer(c, w, h, now, fromDesign, 1f, tx = -w * t)
                drawLayer(c, w, h, now, design, 1f, tx = w * (1f - t))
            }
            // The mirror of slide-left: the old face leaves to the right and the new one enters
            // from the left.
            T_SLIDE_RIGHT -> {
                drawLayer(c, w, h, now, fromDesign, 1f, tx = w * t)
                drawLayer(c, w, h, now, design, 1f, tx = -w * (1f - t))
            }
            // The old face moves up off the top while the new one rises from the bottom.
            T_SLIDE_UP -> {
                drawLayer(c, w, h, now, fromDesign, 1f, ty = -h * t)
                drawLayer(c, w, h, now, design, 1f, ty = h * (1f - t))
            }
            else -> {
                // Also covers style 7: the old face moves down while the new one drops in from
                // above.
                drawLayer(c, w, h, now, fromDesign, 1f, ty = h * t)
                drawLayer(c, w, h, now, design, 1f, ty = -h * (1f - t))
            }
        }
        // Keeps frames coming until progress reaches 1 and the early-return branch takes over.
        postInvalidateOnAnimation()
    }

    /** One design composited at a given alpha/offset/scale about its centre. */
    private fun drawLayer(
        c: Canvas,
        w: Float,
        h: Float,
        now: Calendar,
        design: Int,
        alpha: Float,
        tx: Float = 0f,
        ty: Float = 0f,
        scale: Float = 1f
    ) {
        // Skips layers too faint to see, which also avoids an off-screen pass at the midpoint of a
        // fade-out.
        if (alpha <= 0.01f) return
        // Draws into an off-screen layer whose alpha is applied when it is restored: alpha 0.5
        // gives 127. The translate and scale below are undone by restoreToCount.
        val save = c.saveLayerAlpha(0f, 0f, w, h, (alpha * 255).toInt().coerceIn(0, 255))
        c.translate(tx, ty)
        // Scales about the view's centre after the offset is applied, so zooming faces stay
        // centred on their slid position.
        c.scale(scale, scale, w / 2, h / 2)
        // The black backing is drawn inside the transformed layer, so the upper face hides the
        // lower one wherever it covers it instead of both showing through.
        fill.color = Color.BLACK
        c.drawRect(0f, 0f, w, h, fill)
        drawDesign(c, design, now, w, h)
        c.restoreToCount(save)
    }

    private fun drawDesign(c: Canvas, design: Int, now: Calendar, w: Float, h: Float) {
        // Numbers without a branch of their own (0, 4 and any other value) fall to the round
        // analog face, which has numerals only for 4.
        when (design) {
            2 -> analogWide(c, now, RectF(0f, 0f, w, h))
            3 -> bigDigits(c, now, w, h)
            5 -> withDate(c, now) { box -> analogSquare(c, now, box) }
            6 -> withCalendar(c, now)
            7 -> colourDigits(c, now, w, h)
            1 -> withDate(c, now) { box -> digitalSquare(c, now, box) }
            8 -> withDate(c, now) { box -> neonRings(c, now, box) }
            9 -> flipCards(c, now, w, h)
            10 -> words(c, now, w, h)
            11 -> sunArc(c, now, w, h)
            12 -> gradientTime(c, now, w, h)
            13 -> orbit(c, now, w, h)
            14 -> binary(c, now, w, h)
            15 -> ledSegments(c, now, w, h)
            16 -> dashboard(c, now, w, h)
            17 -> progress(c, now, w, h)
            else -> withDate(c, now) { box -> analogRound(c, now, box, numbers = design == 4) }
        }
        // Clears mono after every face, so a face that leaves it set cannot grey the next drawing
        // or the other layer of a transition.
        mono = false
    }

    /** Angle of the second hand, sweeping between seconds when smooth. */
    private fun secondDeg(now: Calendar): Double {
        // Six degrees per second. At 15 s and 500 ms this gives 93° when smooth and 90° otherwise.
        val s = now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000.0 else 0.0
        return 6.0 * s
    }

    /**
     * Uses the view's own width and height, splits them into a square clock box and a date area,
     * and calls clock with the box before drawing dateBlock.
     */
    private fun withDate(c: Canvas, now: Calendar, clock: (RectF) -> Unit) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Wide means at least 1.2 times as wide as tall. For 1200×500, side = min(500, 600) = 500
        // and cx = 324, so the clock spans x 74..574 and the date takes x 600..1200.
        if (w >= h * 1.2f) {
            // Wide area: clock on the left, date on the right.
            val side = min(h, w * 0.5f)
            val cx = w * 0.27f
            clock(RectF(cx - side / 2, (h - side) / 2, cx + side / 2, (h + side) / 2))
            dateBlock(c, now, RectF(w * 0.5f, 0f, w, h))
        } else {
            // Tall area: clock on top, the date below it.
            val side = min(w, h * 0.55f)
            // Tall case: for 400×800, side = min(400, 440) = 400 and top = 32, so the clock fills
            // y 32..432 and the date gets y 432..800.
            val top = h * 0.04f
            clock(RectF((w - side) / 2, top, (w + side) / 2, top + side))
            dateBlock(c, now, RectF(0f, top + side, w, h))
        }
    }

    /**
     * Shows the English weekday and month abbreviations on one line in two colours, with a large
     * day-of-month below them.
     */
    private fun dateBlock(c: Canvas, now: Calendar, area: RectF) {
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH).orEmpty()
        val month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH).orEmpty()
        val line1 = "$day $month"
        // The size is chosen so the whole "day month" line fits in 72% of the width and 13% of the
        // height.
        val size = fitSize(line1, bold, area.width() * 0.72f, area.height() * 0.13f)
        text.typeface = bold
        text.textSize = size
        text.textScaleX = 1f
        // The weekday plus its space is measured on its own so the month can start right after it,
        // while the line as a whole is centred on the area.
        val dayW = text.measureText("$day ")
        val total = text.measureText(line1)
        text.getTextBounds(line1, 0, line1.length, bounds)
        // exactCenterY is negative for text above the baseline, so subtracting it puts the glyphs'
        // vertical centre at 20% of the area's height.
        val baseline = area.top + area.height() * 0.2f - bounds.exactCenterY()
        var x = area.centerX() - total / 2
        text.color = col(RED)
        c.drawText("$day ", x, baseline, text)
        x += dayW
        text.color = col(LAVENDER)
        c.drawText(month, x, baseline, text)

        val date = now.get(Calendar.DAY_OF_MONTH).toString()
        // The day number is centred at 62% of the area's height. Its colour comes from hue(weekday
        // - 1, 7), so Sunday gets hue step 0.
        centred(c, date, area.centerX(), area.top + area.height() * 0.62f,
            fitSize(date, semibold, area.width() * 0.75f, area.height() * 0.55f),
            hue(now.get(Calendar.DAY_OF_WEEK) - 1, 7), semibold)
    }

    /** Largest text size that fits within both bounds, measured at the given scaleX. */
    private fun fitSize(s: String, tf: Typeface, maxW: Float, maxH: Float, scaleX: Float = 1f): Float {
        // Measures at size 100 and scales linearly, since text width and height grow in proportion
        // to size. For text 250 px wide and 70 px tall at size 100, with maxW 500 and maxH 105:
        // byW = 200, byH = 150, so the result is 150. Empty or zero-height text divides by 1
        // instead of 0. The text paint is left at size 100 with this typeface and scale, so
        // callers set the size again before drawing.
        text.typeface = tf
        text.textSize = 100f
        text.textScaleX = scaleX
        text.getTextBounds(s, 0, s.length, bounds)
        val byW = 100f * maxW / text.measureText(s).coerceAtLeast(1f)
        val byH = 100f * maxH / bounds.height().coerceAtLeast(1).toFloat()
        return min(byW, byH)
    }

    /**
     * x follows align, and y is the vertical centre of the glyph bounds, not the baseline. With
     * bounds from -70 to 0, exactCenterY is -35 and the baseline lands at y + 35. The colour goes
     * through col, so mono applies. Align is reset to left afterwards because other code draws
     * with the paint's default.
     */
    private fun centred(c: Canvas, s: String, x: Float, y: Float, size: Float,
                        color: Int, tf: Typeface, scaleX: Float = 1f,
                        align: Paint.Align = Paint.Align.CENTER) {
        text.typeface = tf
        text.textSize = size
        text.textScaleX = scaleX
        text.color = col(color)
        text.textAlign = align
        text.getTextBounds(s, 0, s.length, bounds)
        c.drawText(s, x, y - bounds.exactCenterY(), text)
        text.textAlign = Paint.Align.LEFT
    }

    /** The time as H:MM or HH:MM, following [use24h]. */
    private fun time(now: Calendar): String {
        // In 12-hour form, hour 0 becomes 12 and 13 becomes 1.
        val h = now.get(Calendar.HOUR_OF_DAY).let { if (use24h) it else (it % 12).let { x -> if (x == 0) 12 else x } }
        // The 24-hour form pads the hour ("09:05"); the 12-hour form does not ("9:05"). Locale.US
        // keeps the digits ASCII whatever the device language.
        return if (use24h) String.format(Locale.US, "%02d:%02d", h, now.get(Calendar.MINUTE))
        else String.format(Locale.US, "%d:%02d", h, now.get(Calendar.MINUTE))
    }

    /// The pending alarm's time, or null when none is set.
    private fun alarmText(suffixSpace: Boolean): String? {
        // Returns null for any alarm at or before the current system time, including the default
        // 0.
        if (alarmAt <= System.currentTimeMillis()) return null
        // Takes phoneNow's zone but replaces its time with alarmAt, so offsetMs does not shift the
        // alarm the way it shifts the clock.
        val cal = phoneNow().apply { timeInMillis = alarmAt }
        val t = time(cal)
        if (use24h) return t
        // suffixSpace chooses between "7:30 AM" and "7:30AM"; AM/PM comes from the 24-hour hour,
        // so 12:15 is PM.
        return t + (if (suffixSpace) " " else "") + (if (cal.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM")
    }

    /// An alarm-clock glyph centred on (cx, cy).
    private fun alarmIcon(c: Canvas, cx: Float, cy: Float, size: Float, on: Int) {
        // Draws a ring (a filled circle with a black centre), two hands, two feet and two bells,
        // all sized from size and centred slightly below cy. It paints over whatever is beneath in
        // black, and the colour goes through col.
        val r = size * 0.36f
        val by = cy + size * 0.04f
        fill.color = col(on); c.drawCircle(cx, by, r, fill)
        fill.color = Color.BLACK; c.drawCircle(cx, by, r * 0.74f, fill)
        line.color = col(on); line.strokeWidth = size * 0.09f
        c.drawLine(cx, by, cx, cy - r * 0.45f, line)
        c.drawLine(cx, by, cx + r * 0.4f, by, line)
        c.drawLine(cx - r * 0.65f, cy + r * 0.95f, cx - r * 0.9f, cy + r * 1.25f, line)
        c.drawLine(cx + r * 0.65f, cy + r * 0.95f, cx + r * 0.9f, cy + r * 1.25f, line)
        fill.color = col(on)
        c.drawCircle(cx - r * 0.85f, cy - r * 0.85f, r * 0.32f, fill)
        c.drawCircle(cx + r * 0.85f, cy - r * 0.85f, r * 0.32f, fill)
    }

    // ---- clock faces ------------------------------------------------------

    private fun hand(c: Canvas, cx: Float, cy: Float, deg: Double, len: Float, width: Float, color: Int) {
        // Angles run clockwise from 12 o'clock: sin gives x and -cos gives y because canvas y
        // grows downward. At 90° dx = 1 and dy = 0, so the hand points at 3.
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        line.color = col(color)
        line.strokeWidth = width * 0.4f
        // The neck runs from the centre to 18% of the length at 40% width; the blade covers the
        // rest at full width.
        val ex = cx + dx * len * 0.18f
        val ey = cy + dy * len * 0.18f
        // A thin neck from the centre, then the full-width blade.
        c.drawLine(cx, cy, ex, ey, line)
        line.strokeWidth = width
        c.drawLine(ex, ey, cx + dx * len, cy + dy * len, line)
    }

    /** A thin second hand with a short tail and a ringed hub. */
    private fun secondHand(c: Canvas, cx: Float, cy: Float, deg: Double, len: Float, width: Float, color: Int) {
        // Starts 18% of the length behind the centre to make a tail. The hub is a filled circle of
        // 2.6 widths with a black circle of 1.1 widths on top, which leaves a ring.
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        line.color = col(color)
        line.strokeWidth = width
        c.drawLine(cx - dx * len * 0.18f, cy - dy * len * 0.18f, cx + dx * len, cy + dy * len, line)
        fill.color = col(color)
        c.drawCircle(cx, cy, width * 2.6f, fill)
        fill.color = Color.BLACK
        c.drawCircle(cx, cy, width * 1.1f, fill)
    }

    /** Hour, minute and second hands for the analog faces. */
    private fun hands(c: Canvas, now: Calendar, cx: Float, cy: Float, r: Float, second: Int) {
        // Calendar.HOUR runs 0..11, and the minute fraction carries into the hour. At 3:30:00, m =
        // 30 gives the minute hand 180° and the hour hand (3 + 0.5)·30 = 105°. The hour and minute
        // hands move only with whole seconds, and the second hand follows secondDeg. The second
        // parameter is the second hand's colour.
        val s = now.get(Calendar.SECOND)
        val m = now.get(Calendar.MINUTE) + s / 60.0
        val h = (now.get(Calendar.HOUR) + m / 60.0) * 30
        hand(c, cx, cy, h, r * 0.52f, r * 0.065f, CORAL)
        hand(c, cx, cy, m * 6, r * 0.86f, r * 0.065f, SKY)
        secondHand(c, cx, cy, secondDeg(now),
            r * 0.95f, r * 0.013f, second)
    }

    /** Distance from the centre of a box with half-sizes hw, hh to its edge at the given angle. */
    private fun toBox(deg: Double, hw: Float, hh: Float): Float {
        // Finds where a ray from the centre meets the edge of a box, with angles clockwise from
        // 12. With hw = hh = 100: at 0° the result is 1/(1/100) = 100, and at 45° it is about
        // 141.4, the corner. A zero half-size makes that axis's term infinite, so the result is 0.
        val rad = Math.toRadians(deg)
        return 1f / max(abs(sin(rad)).toFloat() / hw, abs(cos(rad)).toFloat() / hh)
    }

    /**
     * Draws a stroke along one angle from distance from to distance to, with the same angle
     * convention as hand.
     */
    private fun ray(c: Canvas, cx: Float, cy: Float, deg: Double, from: Float, to: Float, width: Float, color: Int) {
        val rad = Math.toRadians(deg)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        line.color = col(color)
        line.strokeWidth = width
        c.drawLine(cx + dx * from, cy + dy * from, cx + dx * to, cy + dy * to, line)
    }

    /** Round analog face with coloured hour ticks, or a numbered face with minute ticks. */
    private fun analogRound(c: Canvas, now: Calendar, box: RectF, numbers: Boolean) {
        // r is 46% of the box width and does not depend on its height, so the face expects the
        // square box that withDate provides.
        val cx = box.centerX()
        val cy = box.centerY()
        val r = box.width() * 0.46f
        mono = white
        if (numbers) {
            // Sixty ticks with a longer, thicker mark every fifth. Majors take one of 12 hues and
            // minors a paler one of 60.
            for (i in 0 until 60) {
                val major = i % 5 == 0
                val angle = i * 6.0
                ray(c, cx, cy, angle, r * (if (major) 0.86f else 0.9f), r * 0.97f,
                    r * (if (major) 0.035f else 0.022f),
                    if (major) hue(i / 5, 12) else hue(i, 60, 0.35f, 0.75f))
            }
            // Numerals a touch inside the ticks.
            for (n in 1..12) {
                // Numeral n sits at n·30° and 70% of r. The colour uses n % 12, so 12 shares hue
                // step 0 with the top tick.
                val rad = Math.toRadians(n * 30.0)
                centred(c, "$n", cx + sin(rad).toFloat() * r * 0.7f,
                    cy - cos(rad).toFloat() * r * 0.7f,
                    r * 0.2f, hue(n % 12, 12), semibold)
            }
        } else {
            // Twelve thick bars from 74% to 96% of r, one hue per hour.
            for (i in 0 until 12) {
                ray(c, cx, cy, i * 30.0, r * 0.74f, r * 0.96f, r * 0.055f, hue(i, 12))
            }
        }
        hands(c, now, cx, cy, r, ORANGE)
        // Clears mono here as well as in drawDesign, because withCalendar draws this face's
        // siblings in the same call.
        mono = false
    }

    /** Square analog: ticks hugging each edge. */
    private fun analogSquare(c: Canvas, now: Calendar, box: RectF) {
        // Like the round face, but ticks stop at the square's edge, so they lengthen toward the
        // corners: at 45° the edge is r·√2 from the centre.
        val cx = box.centerX()
        val cy = box.centerY()
        val r = box.width() * 0.47f
        mono = white
        for (i in 0 until 60) {
            val major = i % 5 == 0
            val dist = toBox(i * 6.0, r, r)
            // Quarter marks are shorter, leaving room for their numerals.
            if (i % 15 == 0) {
                // Quarter marks start at 80% of the edge distance, shorter than the 68% of the
                // other hour marks, which leaves room for the numerals.
                ray(c, cx, cy, i * 6.0, dist * 0.8f, dist * 0.97f, r * 0.03f, hue(i / 5, 12))
            } else if (major) {
                ray(c, cx, cy, i * 6.0, dist * 0.68f, dist * 0.97f,
                    r * 0.03f, hue(i / 5, 12))
            } else {
                ray(c, cx, cy, i * 6.0, dist * 0.9f, dist * 0.97f,
                    r * 0.022f, hue(i, 60, 0.35f, 0.7f))
            }
        }
        // The four compass numerals, set inside the ticks.
        for ((n, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            // The four numerals sit at 62% of the edge distance along their angle, inside the
            // ticks.
            val angle = n * 30.0
            val dist = toBox(angle, r, r) * 0.62f
            val rad = Math.toRadians(angle)
            centred(c, label, cx + sin(rad).toFloat() * dist, cy - cos(rad).toFloat() * dist,
                r * 0.22f, hue(n, 12), semibold)
        }
        // The hands are scaled to 95% of r so the second hand stays inside the ticks at the sides.
        hands(c, now, cx, cy, r * 0.95f, ORANGE)
        mono = false
    }

    /**
     * Draws coloured minute ticks along the inside of a square border and a large gradient time in
     * the middle; the face never reads mono.
     */
    private fun digitalSquare(c: Canvas, now: Calendar, box: RectF) {
        val cx = box.centerX()
        val cy = box.centerY()
        val r = box.width() * 0.46f

        // Coloured ticks just inside the square border.
        for (i in 0 until 60) {
            val dist = toBox(i * 6.0, r, r)
            // Each tick runs inward 7% of r from the square's edge, so all sixty end on the
            // border.
            ray(c, cx, cy, i * 6.0, dist - r * 0.07f, dist, r * 0.022f, hue(i, 60))
        }

        // Big gradient time in the middle.
        val size = time(now)
        // The horizontal gradient spans 2r around cx. While the shader is set it decides the
        // colour, so the WHITE passed to centred does not show; the shader is cleared straight
        // after so later text is not tinted.
        val shade = LinearGradient(cx - r, 0f, cx + r, 0f,
            intArrayOf(SKY, 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        text.shader = shade
        // fitSize measures at the same 0.9 scaleX the text is drawn with, so the fitted width
        // matches the drawn width.
        centred(c, size, cx, cy, fitSize(size, condensed, r * 1.55f, r * 0.8f, 0.9f), WHITE, condensed, scaleX = 0.9f)
        text.shader = null
    }

    /** An analog face stretched over the whole area, with the alarm and date inside it. */
    private fun analogWide(c: Canvas, now: Calendar, all: RectF) {
        // Stretches the face over the whole area. rx and ry differ, so toBox traces a rectangle,
        // and r, the smaller half-size, sets stroke widths and text sizes.
        val cx = all.centerX()
        val cy = all.centerY()
        val rx = all.width() * 0.46f
        val ry = all.height() * 0.46f
        val r = min(rx, ry)
        mono = white

        for (i in 0 until 60) {
            val angle = i * 6.0
            val dist = toBox(angle, rx, ry)
            val major = i % 5 == 0
            val quarter = i % 15 == 0
            // The 3 and 9 marks reach 42% of r inward, while 12 and 6 get short marks, which
            // leaves the long horizontal middle for the alarm and date.
            if (quarter && (i == 15 || i == 45)) {
                ray(c, cx, cy, angle, dist - r * 0.42f, dist, r * 0.02f, hue(i / 5, 12))
            } else if (quarter) {
                // 12 and 6 get short marks.
                ray(c, cx, cy, angle, dist - r * 0.1f, dist, r * 0.02f, hue(i / 5, 12))
            } else if (major) {
                // Hour marks run from 60% of the edge distance to the edge.
                ray(c, cx, cy, angle, dist * 0.6f, dist, r * 0.02f, hue(i / 5, 12))
            } else {
                ray(c, cx, cy, angle, dist - r * 0.1f, dist, r * 0.012f, TICK_FAINT)
            }
        }
        for ((n, label) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val angle = n * 30.0
            // 12 and 6 sit at 58% of the edge distance and 3 and 9 at 66%; scaleX 1.35 widens the
            // digits to suit the stretched face.
            val dist = toBox(angle, rx, ry) * (if (n % 6 == 0) 0.58f else 0.66f)
            val rad = Math.toRadians(angle)
            centred(c, label, cx + sin(rad).toFloat() * dist, cy - cos(rad).toFloat() * dist,
                r * 0.3f, hue(n, 12), semibold, scaleX = 1.35f)
        }

        // Mono is off for the alarm and date so they keep their colours in white mode, and is
        // turned back on before the hands.
        mono = false

        // A pending alarm sits in the left half of the face.
        val iconSize = r * 0.13f
        alarmText(false)?.let { t ->
            val lx = cx - rx * 0.29f
            text.typeface = bold; text.textSize = iconSize; text.textScaleX = 1f
            // The alarm text is centred on lx, so its left edge is at lx minus half its width; the
            // icon centre sits another 0.75 icon sizes to the left.
            val iconLeft = lx - text.measureText(t) / 2 - iconSize * 0.75f
            alarmIcon(c, iconLeft, cy, iconSize * 1.1f, ORANGE)
            centred(c, t, lx, cy, iconSize, WHITE, bold)
        }
        // The weekday in red, then the date, in the right half.
        val day = (now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "")
            .uppercase(Locale.ENGLISH)
        val date = now.get(Calendar.DAY_OF_MONTH).toString()
        text.typeface = bold; text.textSize = iconSize; text.textScaleX = 1f
        val letterW = text.measureText("$day ")
        // The weekday-and-date pair is centred as a whole on cx + 0.33·rx, with the date drawn
        // right after the measured weekday.
        val startX = cx + rx * 0.33f - text.measureText("$day $date") / 2
        centred(c, "$day ", startX, cy, iconSize, RED, bold, align = Paint.Align.LEFT)
        centred(c, date, startX + letterW, cy, iconSize, WHITE, bold, align = Paint.Align.LEFT)
        val s2 = now.get(Calendar.SECOND)
        val min = now.get(Calendar.MINUTE) + s2 / 60.0
        // Hours and minutes keep their fractions, so both hands move with each second; hand
        // converts them with 30° per hour and 6° per minute.
        val hr = (now.get(Calendar.HOUR) + min / 60.0)
        mono = white
        val hw = r * 0.045f
        hand(c, cx, cy, hr * 30.0, ry * 0.62f, hw, CORAL)
        hand(c, cx, cy, min * 6.0, ry * 0.98f, hw, SKY)
        secondHand(c, cx, cy, secondDeg(now),
            ry * 0.92f, r * 0.010f, ORANGE)
        mono = false
    }

    /** Big digits with the weekday and date, and any pending alarm. */
    private fun bigDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Draws one large time with the weekday and date, plus a pending alarm, in a side-by-side
        // or a stacked layout.
        val t = time(now)
        val day = (now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "")
            .uppercase(Locale.ENGLISH)
        val date = now.get(Calendar.DAY_OF_MONTH).toString()

        // The same 1.2 aspect threshold as withDate. When wide, the time is fitted to 62% × 74% on
        // the left and the small text goes in a column starting at 74% of the width.
        val wide = w >= h * 1.2f
        if (wide) {
            // Time dominates the left, date + alarm stack on the right.
            val digits = h * 0.075f
            centred(c, t, w * 0.43f, h * 0.52f,
                fitSize(t, condensed, w * 0.62f, h * 0.74f, 0.82f), PURPLE, condensed, scaleX = 0.82f)
            val dx = w * 0.74f
            // The paint is configured and used for measuring in one expression, so the date can
            // start exactly after "DAY ".
            val dayW = text.apply { typeface = bold; textSize = digits; textScaleX = 1f }
                .measureText("$day ")
            centred(c, "$day ", dx, h * 0.2f, digits, PURPLE, bold, align = Paint.Align.LEFT)
            centred(c, date, dx + dayW, h * 0.2f, digits, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { at ->
                alarmIcon(c, dx + digits * 0.55f, h * 0.76f, digits * 1.1f, PURPLE)
                centred(c, at, dx, h * 0.87f, digits, WHITE, bold, align = Paint.Align.LEFT)
            }
        } else {
            // In the stacked layout the small text is 7% of the width, and the weekday-and-date
            // line is centred as one piece using its full measured width.
            val digits = w * 0.07f
            centred(c, t, w / 2, h * 0.45f,
                fitSize(t, condensed, w * 0.9f, h * 0.45f, 0.82f), PURPLE, condensed, scaleX = 0.82f)
            val dayW = text.apply { typeface = bold; textSize = digits; textScaleX = 1f }
                .measureText("$day ")
            val full = text.measureText("$day $date")
            centred(c, "$day ", w / 2 - full / 2, h * 0.12f, digits, PURPLE, bold, align = Paint.Align.LEFT)
            centred(c, date, w / 2 - full / 2 + dayW, h * 0.12f, digits, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { at ->
                alarmIcon(c, w / 2, h * 0.8f, digits * 1.1f, PURPLE)
                centred(c, at, w / 2, h * 0.88f, digits, WHITE, bold)
            }
        }
    }

    /** A square analog face beside a month calendar with today circled. */
    private fun withCalendar(c: Canvas, now: Calendar) {
        // Places an analog square face and a month grid side by side when wide (face on the left
        // third) or stacked when tall (face on top), using the view's own size.
        val w = width.toFloat()
        val h = height.toFloat()
        if (w >= h * 1.2f) {
            val face = min(h * 0.86f, w * 0.42f)
            analogSquare(c, now, RectF(w * 0.27f - face / 2, (h - face) / 2, w * 0.27f + face / 2, (h + face) / 2))
            calendar(c, now, RectF(w * 0.53f, h * 0.08f, w * 0.93f, h * 0.92f))
        } else {
            val face = min(w * 0.86f, h * 0.45f)
            analogSquare(c, now, RectF((w - face) / 2, h * 0.04f, (w + face) / 2, h * 0.04f + face))
            calendar(c, now, RectF(w * 0.06f, h * 0.06f + face, w * 0.94f, h * 0.96f))
        }
    }

    private fun calendar(c: Canvas, now: Calendar, r: RectF) {
        // The clone lets day 1 be set without changing the Calendar that the other faces in this
        // frame read.
        val firstCal = now.clone() as Calendar
        firstCal.set(Calendar.DAY_OF_MONTH, 1)
        // startDow is 0 for a month starting on Sunday and 6 for one starting on Saturday.
        val startDow = firstCal.get(Calendar.DAY_OF_WEEK) - 1 // 0 = Sunday
        val days = now.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Rounds up to whole weeks. A 31-day month starting on Saturday needs (6 + 31 + 6) / 7 = 6
        // rows, and a 28-day month starting on Sunday needs 4.
        val rows = (startDow + days + 6) / 7
        // Two more rows are reserved: one for the title and one for the weekday letters.
        val rowH = r.height() / (rows + 2).coerceAtLeast(6)
        val colW = r.width() / 7
        // Size off the narrower cell so nothing spills into its neighbour.
        val fs = min(rowH * 0.42f, colW * 0.42f)

        // Month name, then the Hijri day and month.
        val month = (now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: "")
            .uppercase(Locale.ENGLISH)
        // The title row's centre. The month name is measured so the divider and the Hijri text can
        // follow it.
        val yc = r.top + rowH * 0.5f
        text.typeface = bold; text.textSize = fs; text.textScaleX = 1f
        val monthW = text.measureText(month)
        centred(c, month, r.left, yc, fs, RED, bold, align = Paint.Align.LEFT)
        // A divider between the two.
        line.color = 0xFF3A3A3C.toInt(); line.strokeWidth = fs * 0.06f
        c.drawLine(r.left + monthW + fs * 0.45f, yc - fs * 0.55f,
            r.left + monthW + fs * 0.45f, yc + fs * 0.55f, line)
        // hijriDate's month is 1-based and indexes ARABIC_MONTHS after subtracting 1.
        val (_, hij_m, hij_d) = hijriDate(now)
        val hij = "$hij_d ${ARABIC_MONTHS[hij_m - 1]}"
        centred(c, hij, r.left + monthW + fs * 0.9f, yc, fs, GREY, bold, align = Paint.Align.LEFT)

        // Day-of-week header, Sunday first.
        for ((i, label) in listOf("S", "M", "T", "W", "T", "F", "S").withIndex()) {
            // Weekday letters sit in the second row, with Sunday in grey and the rest tinted by
            // column.
            centred(c, label, r.left + colW * (i + 0.5f), r.top + rowH * 1.5f,
                fs * 0.95f, if (i == 0) GREY else hue(i, 7), semibold)
        }

        val today = now.get(Calendar.DAY_OF_MONTH)
        for (day in 1..days) {
            // index is the cell number in the grid. With startDow 3, day 1 is index 3, in column 3
            // of the first week row, centred 2.5 rows down.
            val index = startDow + day - 1
            val x = r.left + colW * ((index % 7) + 0.5f)
            val y = r.top + rowH * ((index / 7) + 2.5f)
            // Today gets a red disc sized from the smaller cell dimension, so it stays within its
            // cell in both directions.
            if (day == today) {
                fill.color = RED
                c.drawCircle(x, y, min(rowH, colW) * 0.43f, fill)
                centred(c, "$day", x, y, fs, Color.WHITE, bold)
            } else {
                // Sunday's column is grey and the others get a pale hue per column; this colour,
                // unlike the header's, depends on the cell index.
                centred(c, "$day", x, y, fs, if (index % 7 == 0) GREY else hue(index % 7, 7, 0.3f, 1f), semibold)
            }
        }
    }

    /** Tilted digits in overlapping colours, blended with a screen mode. */
    private fun colourDigits(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Removing the colon leaves four digits in 24-hour form and three or four in 12-hour form
        // ("9:05" becomes "905").
        val t = time(now).replace(":", "")
        val tuba = Typeface.create("sans-serif-black", Typeface.NORMAL)
        val h1 = fitSize("8", tuba, w * 0.3f, h * 0.76f)
        text.typeface = tuba
        text.textSize = h1
        text.textScaleX = 1f
        // Each digit advances only 78% of the width of an "8", so neighbouring digits overlap.
        val advance = text.measureText("8") * 0.78f
        val gap = advance * 0.05f

        // With four digits the total is 4 advances plus one gap; the colon sits in that gap rather
        // than taking a full slot.
        val total = t.length * advance + gap          // the colon takes the gap's room
        var x = (w - total) / 2 + advance / 2
        val cy = h * 0.47f
        // The off-screen layer confines the SCREEN blending to the digits and colon, so overlaps
        // lighten each other and the black background outside is not mixed in.
        val layer = c.saveLayer(0f, 0f, w, h, null)
        // Overlapping digits and colon lighten each other.
        val screen = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        text.xfermode = screen
        fill.xfermode = screen
        var colonX = 0f
        for ((i, ch) in t.withIndex()) {
            // The colon goes before the last two digits (the minutes), at the middle of the extra
            // gap.
            if (i == t.length - 2) {                  // leave room for the colon
                colonX = x - advance / 2 + gap / 2
                x += gap
            }
            c.save()
            // Each digit is tilted by TILT about its own centre, and save/restore keeps the tilt
            // from building up across digits.
            c.rotate(-TILT, x, cy)                    // the digits lean slightly
            centred(c, "$ch", x, cy, h1, DIGIT_COLOURS[i % DIGIT_COLOURS.size], tuba)
            c.restore()
            x += advance
        }
        fill.color = 0xFFC8CCD4.toInt()
        // The colon dots are drawn with the fill paint in SCREEN mode too, so they lighten any
        // digit they touch.
        c.drawCircle(colonX, cy - h * 0.17f, h * 0.09f, fill)
        c.drawCircle(colonX, cy + h * 0.17f, h * 0.09f, fill)
        // Both xfermodes are cleared before the layer is restored; otherwise every later draw on
        // these paints would keep screening.
        text.xfermode = null; fill.xfermode = null
        c.restoreToCount(layer)

        // A pending alarm, tilted, below the digits.
        alarmText(true)?.let { at ->
            val ah = h * 0.06f
            val ax = w * 0.69f
            // Keeps the tilted alarm line at 92% of the height, or higher if the view is too short
            // to fit it there.
            val ay = min(h * 0.92f, h - ah)
            c.save()
            c.rotate(-6f, ax, ay)
            alarmIcon(c, ax - ah * 0.9f, ay, ah * 1.1f, RED)
            centred(c, at, ax, ay, ah, Color.WHITE, semibold, align = Paint.Align.LEFT)
            c.restore()
        }
    }

    /** Three progress rings: second, minute, hour. */
    private fun neonRings(c: Canvas, now: Calendar, box: RectF) {
        // Draws three concentric progress rings for seconds, minutes and hours, with the time
        // inside in a matching gradient.
        val cx = box.centerX(); val cy = box.centerY()
        val outer = box.width() * 0.44f
        // Always includes milliseconds, whatever smooth is set to.
        val s = now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) / 1000f
        val m = now.get(Calendar.MINUTE) + s / 60f
        val h = now.get(Calendar.HOUR) + m / 60f
        val stroke = outer * 0.085f
        // Each ring gets a fraction in 0..1: 30 s gives 0.5 on the outer ring, and the inner ring
        // fills over twelve hours.
        val rings = listOf(s / 60f to NEON_CYAN, m / 60f to NEON_PINK, h / 12f to NEON_LIME)
        rings.forEachIndexed { i, (fraction, colour) ->
            val r = outer - i * stroke * 1.55f
            val arc = RectF(cx - r, cy - r, cx + r, cy + r)
            line.strokeWidth = stroke
            // Keeps the colour's RGB and replaces its alpha with a low value for the faint
            // full-circle track.
            line.color = (0x2E shl 24) or (colour and 0xFFFFFF)   // faint full track
            c.drawArc(arc, 0f, 360f, false, line)
            // soft glow behind the lit sweep, then the crisp arc on top
            line.strokeWidth = stroke * 1.9f
            line.color = (0x30 shl 24) or (colour and 0xFFFFFF)
            // Arcs start at -90°, which is 12 o'clock in canvas angles, and sweep clockwise by the
            // fraction of 360°.
            c.drawArc(arc, -90f, 360f * fraction, false, line)
            line.strokeWidth = stroke
            line.color = colour
            c.drawArc(arc, -90f, 360f * fraction, false, line)
        }
        // Clock digits inside, in the same neon gradient.
        val rInner = outer - 2 * stroke * 1.55f - stroke
        val clock = time(now)
        text.shader = LinearGradient(cx - rInner, 0f, cx + rInner, 0f,
            intArrayOf(NEON_CYAN, NEON_PINK, NEON_LIME), null, Shader.TileMode.CLAMP)
        val size = fitSize(clock, bold, rInner * 1.45f, rInner * 0.55f)
        centred(c, clock, cx, cy, size, WHITE, bold)
        text.shader = null
    }

    /**
     * A flip clock: two cards with a dark hinge through the middle, the hour
     * in one and the minutes in the other, the date tucked under them.
     */
    private fun flipCards(c: Canvas, now: Calendar, w: Float, h: Float) {
        // The hour comes from time, so it follows use24h, and it is padded so 12-hour "9" shows as
        // "09" on the card.
        val hour = time(now).substringBefore(":").padStart(2, '0')
        val minutes = now.get(Calendar.MINUTE)
        val minute = String.format(Locale.US, "%02d", minutes)

        val wide = w >= h * 1.2f
        // In wide layouts the card width is limited by the height too; in tall ones it is 42% of
        // the width.
        val cardW = if (wide) min(w * 0.36f, h * 0.62f) else w * 0.42f
        val cardH = cardW * 1.12f
        val gap = cardW * 0.1f
        val top = h * 0.44f - cardH / 2
        // Centres the two cards and the gap between them horizontally.
        val left = (w - cardW * 2 - gap) / 2

        listOf(hour, minute).forEachIndexed { i, digits ->
            val x = left + i * (cardW + gap)
            val card = RectF(x, top, x + cardW, top + cardH)
            fill.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            // upper half a touch lighter — the flip-card read
            fill.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt()
            c.save()
            // Clipping to the top half and redrawing the rounded card in a lighter shade keeps the
            // rounded top corners with a straight edge at the middle.
            c.clipRect(card.left, card.top, card.right, card.centerY())
            c.drawRoundRect(card, cardW * 0.08f, cardW * 0.08f, fill)
            c.restore()
            // the digits, sized for two of the widest, then the hinge gap over them
            val size = fitSize("88", bold, cardW * 0.8f, cardH * 0.6f)
            centred(c, digits, card.centerX(), card.centerY(), size, WHITE, bold)
            fill.color = Color.BLACK
            // A black band 1.6% of the card height wide, drawn over the digits at the card's
            // middle, forms the hinge.
            c.drawRect(card.left, card.centerY() - cardH * 0.008f, card.right, card.centerY() + cardH * 0.008f, fill)
        }

        // AM/PM in the corner of the hour card in 12-hour mode.
        if (!use24h) {
            // Placed at the hour card's lower left, only in 12-hour form, since the cards
            // themselves show no AM/PM.
            val marker = if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            centred(c, marker, left + cardW * 0.12f, top + cardH * 0.88f, cardH * 0.07f,
                LAVENDER, bold, align = Paint.Align.LEFT)
        }

        // The date under the cards.
        val date = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now)
        // The date reads as full weekday, day of month without padding, and full month name, in
        // English. Its size is capped at 6% of the height and shrinks further if needed to fit 80%
        // of the width.
        val dateSize = min(h * 0.06f, fitSize(date, semibold, w * 0.8f, h * 0.06f))
        // The date is centred in the space between the card bottoms and the bottom of the view.
        centred(c, date, w / 2, top + cardH + (h - top - cardH) * 0.5f, dateSize, GREY, semibold)
    }

    /** The time in words, to the nearest five minutes, with the digits in the corner. */
    private fun words(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Lays out the phrase from wordsFor as centred lines with their colours, plus the digital
        // time small in a corner.
        val words = wordsFor(now)
        // Accented words (hour and minute words) may be 20% of the height and the connecting words
        // 12%, each also fitted to 86% of the width.
        val lines = words.map { (word, accent, _) ->
            fitSize(word, bold, w * 0.86f, h * if (accent) 0.2f else 0.12f)
        }
        val gap = h * 0.03f
        var takes = 0f
        // Each line takes 0.75 of its font size plus a gap, and the block as a whole is centred
        // vertically.
        for (f in lines) takes += f * 0.75f + gap
        var y = (h - takes) / 2f
        words.forEachIndexed { i, (word, _, color) ->
            centred(c, word, w / 2f, y + lines[i] * 0.375f, lines[i], color, bold)
            y += lines[i] * 0.75f + gap
        }
        // The digital time is right-aligned at 95% of the width, near the bottom.
        centred(c, time(now), w * 0.95f, h * 0.92f, h * 0.05f, GREY, semibold, align = Paint.Align.RIGHT)
    }

    private fun wordsFor(now: Calendar): List<Triple<String, Boolean, Int>> {
        // Adding 2 before truncating to fives rounds to the nearest five minutes: 10:58 gives 658
        // + 2 = 660, which is 11:00. At 23:58 the result is 1440 and wraps to 0, which reads
        // "TWELVE O'CLOCK".
        val total = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2) / 5 * 5 % 1440
        val minute = total % 60
        val hours = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN",
            "EIGHT", "NINE", "TEN", "ELEVEN")
        // Index 0 holds "TWELVE", so both midnight and noon read twelve.
        var h = total / 60 % 12
        val out = mutableListOf<Triple<String, Boolean, Int>>(Triple("IT IS", false, TICK_FAINT))
        if (minute == 0) {
            out += Triple(hours[h], true, ORANGE)
            out += Triple("O'CLOCK", false, NEON_PINK)
        } else if (minute <= 30) {
            // Minutes 5..30 read as past the current hour; 15 gives MINUTE_WORDS[3], "QUARTER
            // PAST".
            out += Triple(MINUTE_WORDS[minute / 5], true, SKY)
            out += Triple("PAST", false, TICK_FAINT)
            out += Triple(hours[h], true, ORANGE)
        } else {
            // Minutes 35..55 count down to the next hour: 35 gives (60 - 35) / 5 = 5, "TWENTY-FIVE
            // TO". At 11:45 the hour becomes (11 + 1) % 12 = 0, "TWELVE".
            out += Triple(MINUTE_WORDS[(60 - minute) / 5], true, SKY)
            out += Triple("TO", false, TICK_FAINT)
            h = (h + 1) % 12
            out += Triple(hours[h], true, ORANGE)
        }
        return out
    }

    /** A sun (or moon) crossing an arc from one 6 o'clock to the next, with the time and date. */
    private fun sunArc(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Minutes since midnight in the display zone, with seconds as a fraction.
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f
        val day = minutes in 360f..1080f                   // 6am to 6pm
        // By day the arc runs from 06:00; by night it runs from 18:00 and wraps past midnight.
        // 19:00 (1140) gives (1140 + 360) % 1440 = 60, so frac ≈ 0.083; 03:00 (180) gives 540, so
        // frac = 0.75. Both 06:00 and 18:00 count as day.
        val lit = if (day) minutes - 360f else (minutes + 360f) % 1440f
        val frac = lit / 720f                              // 0 = start of the arc, 1 = end

        // The semicircle of radius r rests on a horizon at 66% of the height and is limited by
        // both width and height.
        val r = min(w * 0.4f, h * 0.55f)
        val cx = w / 2f
        val baseY = h * 0.66f                              // the horizon
        val left = cx - r
        val right = cx + r
        val sun = if (day) SUN else MOON

        // the arc, dim where the sun hasn't crossed yet, lit behind it
        val bounds = RectF(cx - r, baseY - r, cx + r, baseY + r)
        line.strokeWidth = r * 0.012f
        line.color = 0xFF3A3A3C.toInt()
        // Canvas arcs start at 180° (the left end) and sweep clockwise through the top. The dim
        // track covers the whole half-circle, and the lit part covers frac of it.
        c.drawArc(bounds, 180f, 180f, false, line)
        line.strokeWidth = r * 0.03f
        line.color = sun
        c.drawArc(bounds, 180f, frac * 180f, false, line)

        // horizon
        line.strokeWidth = r * 0.01f
        line.color = 0xFF5A5A5E.toInt()
        c.drawLine(w * 0.04f, baseY, w * 0.96f, baseY, line)

        // the body, with its glow
        val angle = Math.toRadians(frac * 180.0 + 180.0)
        val sx = cx + cos(angle).toFloat() * r
        val sy = baseY + sin(angle).toFloat() * r
        // Three glow discs, from large and faint to small and stronger, go under the solid body.
        for ((scale, alpha) in listOf(3.2f to 34, 2.2f to 68, 1.5f to 119)) {
            fill.color = (alpha shl 24) or (sun and 0xFFFFFF)
            c.drawCircle(sx, sy, r * 0.05f * scale, fill)
        }
        fill.color = if (day) 0xFFFFFFFF.toInt() else 0xFFE8EEFF.toInt()
        c.drawCircle(sx, sy, r * 0.05f, fill)

        // time above the horizon, the arc's end times below it
        val hhmm = time(now)
        centred(c, hhmm, cx, baseY - r * 0.32f, fitSize(hhmm, bold, r * 1.1f, r * 0.34f), sun, bold)
        // The end labels swap between day and night, so the left end always shows when the current
        // arc began.
        centred(c, if (day) "6 AM" else "6 PM", left, baseY + h * 0.05f, h * 0.035f, GREY, semibold)
        centred(c, if (day) "6 PM" else "6 AM", right, baseY + h * 0.05f, h * 0.035f, GREY, semibold)
        val date = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now)
        centred(c, date, cx, baseY + h * 0.17f, h * 0.05f, LAVENDER, semibold)
    }

    /** Thin time in a gradient, with the weekday and the Gregorian and Hijri dates under it. */
    private fun gradientTime(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Shows a thin time in a four-colour gradient, the weekday in capitals, and a line with
        // the Gregorian date and the Hijri date with English month names.
        val t = time(now)
        val hair = Typeface.create("sans-serif-thin", Typeface.NORMAL)
        val size = fitSize(t, hair, w * 0.86f, h * 0.46f)
        text.typeface = hair; text.textSize = size
        // The text is measured at the fitted size so the gradient spans exactly the drawn text.
        val tw = text.measureText(t)
        text.shader = LinearGradient(w / 2 - tw / 2, 0f, w / 2 + tw / 2, 0f,
            intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(),
                0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        centred(c, t, w / 2, h * 0.38f, size, Color.WHITE, hair)
        text.shader = null
        val day = (String.format(Locale.ENGLISH, "%1\$tA", now)).uppercase(Locale.ENGLISH)
        val (hy, hm, hd) = hijriDate(now)
        val cal = String.format(Locale.ENGLISH, "%1\$te %1\$tB %1\$tY", now) +
            "   ·   $hd ${HIJRI_EN[hm - 1]} $hy"
        centred(c, day, w / 2, h * 0.76f, h * 0.06f, Color.WHITE, bold)
        // The date line is capped at 4.5% of the height and shrinks if needed to fit 90% of the
        // width.
        centred(c, cal, w / 2, h * 0.86f, min(h * 0.045f, fitSize(cal, semibold, w * 0.9f, h * 0.045f)), GREY, semibold)
    }

    /** How far through the minute we are, sweeping between seconds when smooth. */
    private fun secFrac(now: Calendar): Float =
        (now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f

    /** Three orbits (second, minute, hour) with a bead at each arc's tip. */
    private fun orbit(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Draws three concentric orbits for seconds, minutes and hours, each with a faint full
        // circle, a stronger arc and a bead at the arc's tip, plus the time and date in the
        // middle.
        val cx = w / 2f
        val cy = h / 2f
        val outer = min(w, h) * 0.44f
        val sec = secFrac(now)
        val minute = (now.get(Calendar.MINUTE) + sec) / 60f
        // Calendar.HOUR plus the minute fraction, over 12, so the hour orbit fills once per half
        // day.
        val hour = (now.get(Calendar.HOUR) + minute) / 12f

        val arcs = listOf(sec to NEON_CYAN, minute to NEON_PINK, hour to YELLOW)
        arcs.forEachIndexed { i, (fraction, color) ->
            val r = outer * (1f - 0.27f * i)
            line.strokeWidth = outer * 0.012f
            line.color = (0x30 shl 24) or (color and 0xFFFFFF)
            c.drawCircle(cx, cy, r, line)
            line.strokeWidth = outer * 0.02f
            line.color = (0x66 shl 24) or (color and 0xFFFFFF)
            c.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), -90f, 360f * fraction, false, line)
            // a glowing bead on the arc tip
            val tip = Math.toRadians(fraction * 360.0)
            // The bead uses the clockwise-from-12 angle, sin for x and -cos for y, so it sits on
            // the end of the arc that drawArc began at -90°.
            val tx = cx + r * sin(tip).toFloat()
            val ty = cy - r * cos(tip).toFloat()
            // The bead grows on inner orbits, which makes the hour bead the largest.
            val bead = outer * (0.045f + 0.02f * i)
            fill.color = (0x40 shl 24) or (color and 0xFFFFFF)
            c.drawCircle(tx, ty, bead * 2.1f, fill)
            fill.color = color
            c.drawCircle(tx, ty, bead, fill)
        }

        // The time and date in the centre.
        val hhmm = time(now)
        // maxR keeps the text within the innermost orbit, whose radius is 0.46 of outer.
        val maxR = outer * 0.46f
        val textSize = fitSize(hhmm, bold, maxR * 1.5f, maxR * 0.5f)
        centred(c, hhmm, cx, cy - maxR * 0.08f, textSize, WHITE, bold)
        val date = (now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "")
            .uppercase(Locale.ENGLISH) + " " + now.get(Calendar.DAY_OF_MONTH)
        centred(c, date, cx, cy + maxR * 0.42f, maxR * 0.17f, LAVENDER, semibold)
    }

    /**
     * BCD dot matrix: six columns (H H M M S S), four rows of dots lit binary —
     * hours in coral, minutes in sky, seconds in lime.
     */
    private fun binary(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Uses the same 12/24-hour rule as time, so 12-hour hours run 1..12.
        val hour = now.get(Calendar.HOUR_OF_DAY).let { if (use24h) it else (it % 12).let { x -> if (x == 0) 12 else x } }
        val digits = intArrayOf(
            hour / 10, hour % 10,
            now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10,
            now.get(Calendar.SECOND) / 10, now.get(Calendar.SECOND) % 10
        )
        // Six dot columns plus one blank slot between each pair take eight slots across; the 5.2
        // rows cover four dot rows and the digit line below.
        val cols = 8f
        val rows = 5.2f                      // four dot rows plus the digit below
        val spacing = min(w * 0.86f / cols, h * 0.72f / rows)
        val gap = spacing
        val left = (w - gap * cols) / 2f + spacing / 2f
        val top = (h - gap * rows) / 2f + spacing / 2f

        val colours = intArrayOf(CORAL, CORAL, SKY, SKY, NEON_LIME, NEON_LIME)
        for (col in 0 until 6) {
            // col + col / 2 gives slots 0, 1, 3, 4, 6, 7, leaving slots 2 and 5 blank between HH,
            // MM and SS.
            val x = left + gap * (col + col / 2)       // extra gap between HH,MM,SS
            for (row in 0 until 4) {
                // Row r shows bit r of the digit. Digit 5 (0101) lights rows 0 and 2; no decimal
                // digit goes past bit 3, so four rows suffice.
                val lit = (digits[col] shr row) and 1 == 1
                // Row 0, the least significant bit, is at the bottom.
                val y = top + gap * (3 - row)          // MSB at the top
                if (lit) {
                    fill.color = (0x40 shl 24) or (colours[col] and 0xFFFFFF)
                    c.drawCircle(x, y, spacing * 0.46f, fill)
                }
                fill.color = if (lit) colours[col] else 0xFF26262B.toInt()
                c.drawCircle(x, y, spacing * 0.33f, fill)
            }
            // the decimal reading beneath each column
            centred(c, digits[col].toString(), x, top + gap * 4.3f, spacing * 0.55f,
                if (col % 2 == 0) GREY else WHITE, semibold)
        }
    }

    // ---- seven-segment LED --------------------------------------------------
    private val segOn = 0xFFFF7A1A.toInt()

    /** One seven-segment digit; bit 6 of its SEGMENTS entry is segment a, bit 0 is g. */
    private fun segDigit(c: Canvas, d: Int, x: Float, y: Float, dw: Float, dh: Float, on: Int) {
        // Segment i is lit when bit 6 - i of the pattern is set. Digit 2 (0b1101101) lights a, b,
        // d, e and g: top, upper right, bottom, lower left and middle.
        val bits = SEGMENTS[d]
        // t is both the stroke thickness and the inset at each segment end, which keeps
        // neighbouring segments from merging.
        val t = dw * 0.17f
        val mid = y + dh / 2
        // a..g as (x1,y1,x2,y2) in the order the bits count
        val seg = listOf(
            floatArrayOf(x + t, y, x + dw - t, y),                 // top
            floatArrayOf(x + dw, y + t, x + dw, mid - t),          // upper right
            floatArrayOf(x + dw, mid + t, x + dw, y + dh - t),     // lower right
            floatArrayOf(x + t, y + dh, x + dw - t, y + dh),       // bottom
            floatArrayOf(x, mid + t, x, y + dh - t),               // lower left
            floatArrayOf(x, y + t, x, mid - t),                    // upper left
            floatArrayOf(x + t, mid, x + dw - t, mid)              // middle
        )
        for (i in 0 until 7) {
            val s = seg[i]
            val lit = bits shr (6 - i) and 1 == 1
            // Each live segment glows; the rest sit dark.
            if (lit) {
                line.strokeWidth = t * 1.9f
                line.color = (0x38 shl 24) or (on and 0xFFFFFF)
                c.drawLine(s[0], s[1], s[2], s[3], line)
            }
            line.strokeWidth = t
            // Unlit segments are still drawn in the same colour at low alpha, so the digit's full
            // outline stays faintly visible.
            line.color = if (lit) on else (0x1C shl 24) or (on and 0xFFFFFF)
            c.drawLine(s[0], s[1], s[2], s[3], line)
        }
    }

    /** Seven-segment HH:MM with a blinking colon, small seconds, and the date below. */
    private fun ledSegments(c: Canvas, now: Calendar, w: Float, h: Float) {
        val hour = now.get(Calendar.HOUR_OF_DAY).let { if (use24h) it else (it % 12).let { x -> if (x == 0) 12 else x } }
        val digits = intArrayOf(hour / 10, hour % 10, now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10)
        // The digit width is whichever is smaller: 84% of the width split over about 8.1 digit
        // widths, or the height budget for a digit 1.8 times as tall as it is wide.
        val digitW = min(w * 0.84f / 8.1f, h * 0.5f / 1.8f)
        val digitH = digitW * 1.8f
        val gap = digitW * 0.45f
        val colon = digitW * 0.25f
        val secondDigitW = digitW * 0.5f
        // Four digits with their gaps, the colon, then the two small second digits.
        val total = 4 * digitW + 4 * gap + colon + gap + 2.45f * secondDigitW
        // Matches the loop below: four digit-plus-gap steps and the colon step, then 2.45
        // small-digit widths for the two second digits.
        var x = (w - total) / 2f
        val y = h * 0.42f - digitH / 2
        // In 12-hour form a leading zero hour digit is skipped but its space is kept, so the
        // layout does not shift between 9 and 10 o'clock.
        for (i in 0 until 4) {
            // With 12-hour time there is no leading zero.
            if (i == 0 && digits[0] == 0 && !use24h) { x += digitW + gap; continue }
            segDigit(c, digits[i], x, y, digitW, digitH, segOn)
            x += digitW + gap
            if (i == 1) {                       // the colon blinks with the second
                // On even seconds the colon is fully lit; on odd seconds it keeps the LED colour
                // with its alpha replaced by 0x30.
                fill.color = if (now.get(Calendar.SECOND) % 2 == 0) segOn else (segOn and 0xFFFFFF) or 0x30000000
                c.drawCircle(x + digitW * 0.08f, y + digitH * 0.32f, digitW * 0.1f, fill)
                c.drawCircle(x + digitW * 0.08f, y + digitH * 0.68f, digitW * 0.1f, fill)
                // After the hour pair the colon and one more gap are skipped before the minutes.
                x += colon + gap
            }
        }

        // Small seconds after the minutes, with the AM/PM label above them.
        val s = now.get(Calendar.SECOND)
        val secondDigitH = secondDigitW * 1.8f
        // The small seconds are aligned to the bottom of the big digits.
        val secondY = y + digitH - secondDigitH
        val secondColour = 0xFFFFB347.toInt()
        segDigit(c, s / 10, x, secondY, secondDigitW, secondDigitH, secondColour)
        // The second small digit starts 1.45 small widths after the first.
        segDigit(c, s % 10, x + secondDigitW * 1.45f, secondY, secondDigitW, secondDigitH, secondColour)
        if (!use24h) {
            val marker = if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            // In 12-hour form AM/PM sits above the small seconds, centred over them.
            centred(c, marker, x + secondDigitW * 1.2f, y + secondDigitW * 0.4f, secondDigitW * 0.55f, segOn, bold)
        }
        val week = String.format(Locale.ENGLISH, "%1\$ta  %1\$te %1\$tb", now).uppercase(Locale.ENGLISH)
        // The date line uses the LED colour with alpha 0xB0, is capped at 7% of the height, and
        // shrinks to fit 60% of the width.
        centred(c, week, w / 2, h * 0.82f, min(h * 0.07f, fitSize(week, condensed, w * 0.6f, h * 0.07f)),
            (segOn and 0xFFFFFF) or 0xB0000000.toInt(), condensed)
    }

    // ---- dashboard ------------------------------------------------------------

    /** One gauge: rainbow arc, ticks, numerals, needle. */
    private fun gauge(c: Canvas, cx: Float, cy: Float, r: Float, max: Int, step: Int,
                      value: Float, unit: String) {
        // The gauge sweeps 240° starting at 150°. Canvas angles grow clockwise because y points
        // down, so the dial runs from lower left over the top to lower right, ending at 390°,
        // which is 30°.
        val sweep = 240f
        val start = 150f                              // degrees clockwise from east
        line.strokeWidth = r * 0.05f
        // Butt caps keep the 48 short colour segments from bulging past their ends; round caps are
        // restored afterwards for the shared stroke paint.
        line.strokeCap = Paint.Cap.BUTT
        val bounds = RectF(cx - r, cy - r, cx + r, cy + r)
        val steps = 48
        for (i in 0 until steps) {
            // The hue runs from 130 (green) at the start of the dial down to 0 (red) at the end.
            line.color = Color.HSVToColor(floatArrayOf(130f - 130f * i / (steps - 1), 0.85f, 0.95f))
            // Segments start every 5° but are 5.6° long, so each overlaps the next and no seams
            // show.
            c.drawArc(bounds, start + sweep * i / steps, 5.6f, false, line)
        }
        line.strokeCap = Paint.Cap.ROUND

        // a major tick with a numeral every five minor ticks
        val minorTicks = max * 5 / step
        // There are max × 5 / step minor divisions. For 60 with step 10 that is 30, with a major
        // tick and numeral at every fifth: 0, 10, ... 60. For 12 with step 2 it is also 30,
        // labelled 0, 2, ... 12.
        for (i in 0..minorTicks) {
            val a = Math.toRadians((start + sweep * i / minorTicks).toDouble())
            val major = i % 5 == 0
            val inner = r * if (major) 0.78f else 0.85f
            line.strokeWidth = r * if (major) 0.025f else 0.012f
            line.color = if (major) WHITE else GREY
            c.drawLine(cx + cos(a).toFloat() * inner, cy + sin(a).toFloat() * inner,
                cx + cos(a).toFloat() * r * 0.9f, cy + sin(a).toFloat() * r * 0.9f, line)
            if (major) {
                // gauge numerals inside the arc
                centred(c, "${i / 5 * step}", cx + cos(a).toFloat() * r * 0.64f,
                    cy + sin(a).toFloat() * r * 0.64f, r * 0.13f, WHITE, semibold)
            }
        }

        centred(c, unit, cx, cy + r * 0.32f, r * 0.1f, GREY, semibold)

        // The value is taken as a share of max and clamped, so values outside 0..max pin the
        // needle to the dial's ends.
        val a = Math.toRadians((start + sweep * (value / max).coerceIn(0f, 1f)).toDouble())
        line.color = RED
        line.strokeWidth = r * 0.03f
        // The needle starts 12% of r behind the centre for a short tail and reaches 86% of r,
        // inside the tick ring.
        c.drawLine(cx - cos(a).toFloat() * r * 0.12f, cy - sin(a).toFloat() * r * 0.12f,
            cx + cos(a).toFloat() * r * 0.86f, cy + sin(a).toFloat() * r * 0.86f, line)
        fill.color = 0xFF2C2C30.toInt()
        c.drawCircle(cx, cy, r * 0.09f, fill)
        fill.color = RED
        c.drawCircle(cx, cy, r * 0.04f, fill)
    }

    /** A minute gauge and an hour gauge, with a digital readout under the minute gauge. */
    private fun dashboard(c: Canvas, now: Calendar, w: Float, h: Float) {
        // Minute and hour values keep their fractions, so both needles creep between whole units;
        // with smooth on, the seconds fraction moves them between seconds too.
        val sec = secFrac(now)
        val m = now.get(Calendar.MINUTE) + sec
        val hr = now.get(Calendar.HOUR) + m / 60f
        val wide = w >= h * 1.2f
        // Each Triple is centre x, centre y and radius. When wide, the minute gauge is on the left
        // and the smaller hour gauge on the right; when tall, they are stacked.
        val big = if (wide) Triple(w * 0.36f, h * 0.52f, min(h * 0.44f, w * 0.3f))
        else Triple(w / 2f, h * 0.33f, min(w * 0.42f, h * 0.28f))
        val small = if (wide) Triple(w * 0.8f, h * 0.46f, min(h * 0.28f, w * 0.17f))
        else Triple(w / 2f, h * 0.74f, min(w * 0.3f, h * 0.2f))
        val (bcx, bcy, br) = big
        val (hcx, hcy, hr2) = small
        // The minute gauge reads 0..60 in steps of 10, and the hour gauge 0..12 in steps of 2 from
        // Calendar.HOUR.
        gauge(c, bcx, bcy, br, 60, 10, m, "MIN")
        gauge(c, hcx, hcy, hr2, 12, 2, hr, "HOUR")

        // The digital panel: the time with seconds.
        val hm = time(now)
        val secTxt = String.format(Locale.US, ":%02d", now.get(Calendar.SECOND))
        val panel = hm + secTxt
        val pw = br * 0.9f
        val ph = br * 0.22f
        // The digital panel sits just below the big gauge's centre, 90% of its radius wide.
        val pc = RectF(bcx - pw / 2, bcy + br * 0.48f, bcx + pw / 2, bcy + br * 0.48f + ph)
        fill.color = 0xFF15161A.toInt()
        c.drawRoundRect(pc, ph * 0.2f, ph * 0.2f, fill)
        line.strokeWidth = ph * 0.05f; line.color = 0xFF3A3B42.toInt()
        c.drawRoundRect(pc, ph * 0.2f, ph * 0.2f, line)
        val pcx = pc.centerX(); val pcy = pc.centerY()
        // The time-with-seconds string is fitted inside the panel with some margin.
        centred(c, panel, pcx, pcy,
            fitSize(panel, condensed, pw * 0.86f, ph * 0.66f), WHITE, condensed)
        // tiny date line on the small gauge
        val date = (String.format(Locale.ENGLISH, "%1\$ta %1\$te %1\$tb", now)).uppercase(Locale.ENGLISH)
        // A short capitalised date sits below the hour gauge's centre, sized from that gauge's
        // radius.
        centred(c, date, hcx, hcy + hr2 * 0.75f, hr2 * 0.16f, LAVENDER, semibold)
    }

    /**
     * Shows the time above three labelled bars filled by how much of the day, the hour and the
     * minute has passed.
     */
    private fun progress(c: Canvas, now: Calendar, w: Float, h: Float) {
        val t = time(now)
        val tf = fitSize(t, bold, w * 0.6f, h * 0.22f)
        centred(c, t, w / 2, h * 0.22f, tf, WHITE, bold)

        val sec = secFrac(now)
        // hour is the share of the current hour and day the share of 24 hours. At 12:30:00, hour =
        // 0.5 and day = 12.5 / 24 ≈ 0.52.
        val hour = (now.get(Calendar.MINUTE) + sec) / 60f
        val day = (now.get(Calendar.HOUR_OF_DAY) + hour) / 24f
        val rows = listOf(
            Triple("DAY", day, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())),
            Triple("HOUR", hour, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())),
            Triple("MINUTE", sec, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt()))
        )
        val labelX = w * 0.1f
        val right = w * 0.9f
        // Labels take 16% of the span between the margins, and the bar ends 0.9 label widths
        // before the right edge to leave room for the percentage.
        val labelW = (right - labelX) * 0.16f
        val bh = min(h * 0.07f, w * 0.05f)
        rows.forEachIndexed { i, (label, frac, colours) ->
            val y = h * (0.5f + 0.15f * i)
            centred(c, label, labelX, y, bh * 0.55f, GREY, semibold, align = Paint.Align.LEFT)
            val barX = labelX + labelW
            val barEnd = right - labelW * 0.9f
            val track = RectF(barX, y - bh / 2, barEnd, y + bh / 2)
            fill.color = 0xFF222228.toInt()
            c.drawRoundRect(track, bh / 2, bh / 2, fill)
            // The fill end is clamped to the track.
            val end = barX + (barEnd - barX) * frac.coerceIn(0f, 1f)
            // Fills smaller than 0.2 bar heights are skipped, and any drawn fill is at least one
            // bar height long so its rounded ends form. The percentage beside each bar is
            // truncated, so 0.999 shows as 99%.
            if (end > barX + bh * 0.2f) {
                fill.shader = LinearGradient(barX, 0f, barEnd, 0f, colours, null, Shader.TileMode.CLAMP)
                c.drawRoundRect(RectF(barX, track.top, max(end, barX + bh), track.bottom), bh / 2, bh / 2, fill)
                fill.shader = null
            }
            // The share of the day/hour/minute as a number, at the bar's right end.
            centred(c, "${(frac * 100).toInt()}%", right, y, bh * 0.6f, WHITE, semibold, align = Paint.Align.RIGHT)
        }
    }

    /**
     * Spreads n hues evenly around the colour wheel, starting at 200°: hue(0, 12) is 200° and
     * hue(3, 12) is (90 + 200) % 360 = 290°.
     */
    private fun hue(i: Int, n: Int, s: Float = 0.6f, v: Float = 1f): Int =
        Color.HSVToColor(floatArrayOf((i * 360f / n + 200f) % 360f, s, v))

    companion object {
        const val DESIGNS = 18
        const val SLIDE_MS = 5000L
        private const val TILT = 2.5f
        // nextInt(TRANSITIONS) yields 0..7, and 7 is handled by onDraw's else branch.
        private const val TRANSITIONS = 8
        // Length of every transition; onDraw compares elapsed system time against it.
        private const val TRANSITION_MS = 700L
        private const val T_ZOOM_IN = 0
        private const val T_ZOOM_OUT = 1
        private const val T_FADE_IN = 2
        private const val T_FADE_OUT = 3
        private const val T_SLIDE_LEFT = 4
        private const val T_SLIDE_RIGHT = 5
        private const val T_SLIDE_UP = 6

        /** How long each design shows while playing, in ms. */
        @Volatile var slideMs = 5000L

        /** A shift added to the system time, and the zone to show it in; null means the default zone. */
        @Volatile var offsetMs = 0L
        // Zone to show times in. @Volatile makes writes from another thread visible to the drawing
        // thread, as it does for slideMs and offsetMs.
        @Volatile var zone: TimeZone? = null
        // Builds a new Calendar on every call, in zone or in the default zone when zone is null,
        // set to system time plus offsetMs.
        fun phoneNow(): Calendar = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()).apply {
            timeInMillis = System.currentTimeMillis() + offsetMs
        }

        /** True for designs that redraw between seconds when smooth is on. */
        fun movesSmoothly(design: Int): Boolean =
            isHands(design) || design == 6 || design == 13 ||
            design == 16 || design == 17

        // Designs drawn with hands by drawDesign's own faces. Design 6 also draws hands through
        // withCalendar and is listed separately in movesSmoothly.
        fun isHands(design: Int) =
            design == 0 || design == 2 || design == 4 || design == 5
        // Index i names design i as drawDesign numbers them, so the list must stay in the same
        // order and have DESIGNS entries.
        val NAMES = listOf(
            "Analog bars", "Digital square", "Analog wide", "Big digits",
            "Analog numbers", "Analog square", "Calendar", "Colour digits",
            "Neon rings", "Flip cards", "Words", "Sun arc",
            "Gradient", "Orbit", "Binary",
            "LED", "Dashboard", "Progress"
        )

        // Indexed by minutes / 5 for 5..30; index 0 is never read because whole hours take the
        // O'CLOCK branch.
        private val MINUTE_WORDS = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY", "TWENTY-FIVE", "HALF")

        /// Hijri month names in English and Arabic
        private val HIJRI_EN = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan",
            "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
        // Indexed by Hijri month - 1 in calendar's title row; HIJRI_EN serves gradientTime the
        // same way.
        private val ARABIC_MONTHS = listOf("محرم","صفر","ربيع ا","ربيع ٢","جما ا","جما ٢","رجب","شعبان","رمضان","شوال","ذو القعدة","ذو الحجة")

        /** Seven-segment patterns for 0..9, segment a in bit 6 down to g in bit 0. */
        private val SEGMENTS = intArrayOf(
            0b1111110, 0b0110000, 0b1101101, 0b1111001, 0b0110011,
            0b1011011, 0b1011111, 0b1110000, 0b1111111, 0b1111011
        )

        /** Arithmetic Hijri date as (year, month, day). */
        fun hijriDate(now: Calendar): Triple<Int, Int, Int> {
            val y = now.get(Calendar.YEAR)
            val m = now.get(Calendar.MONTH) + 1
            val d = now.get(Calendar.DAY_OF_MONTH)
            // a is 1 for January and February and 0 otherwise, so those two months count as part
            // of the previous shifted year.
            val a = (14 - m) / 12
            val y2 = y + 4800 - a
            // Shifts months so March is 0 and February is 11, which puts any leap day last in the
            // shifted year.
            val m2 = m + 12 * a - 3
            // A continuous day count: days in the month, days in the earlier shifted months, and
            // 365 days per year plus leap days from the 4/100/400 rule. Everything is integer
            // arithmetic.
            val jd = d + (153 * m2 + 2) / 5 + 365 * y2 + y2 / 4 - y2 / 100 + y2 / 400
            val l = jd - 1969853
            val n = (l - 1) / 10631
            val l2 = l - 10631 * n + 354
            val j = (10985 - l2) / 5316 * (50 * l2 / 17719) + l2 / 5670 * (43 * l2 / 15238)
            val l3 = l2 - (30 - j) / 15 * (17719 * j / 50) - j / 16 * (15238 * j / 43) + 29
            // The month comes from the remaining count l3, and the day is what is left after
            // removing that month's days; the results come back as (year, month, day), with month
            // 1-based.
            val hMonth = 24 * l3 / 709
            val hDay = l3 - 709 * hMonth / 24
            val hYear = 30 * n + j - 30
            return Triple(hYear, hMonth, hDay)
        }

        // Fixed ARGB colours used across the faces. Most go through col when drawn, so mono can
        // grey them.
        private val CORAL = 0xFFFF6B6B.toInt()
        private val SKY = 0xFF64D2FF.toInt()
        private val WHITE = 0xFFEEECF5.toInt()
        private val GREY = 0xFF8E8E93.toInt()
        private val TICK_FAINT = 0xFF6E6E73.toInt()
        private val LAVENDER = 0xFFC9C7D9.toInt()
        private val RED = 0xFFFF3B30.toInt()
        private val ORANGE = 0xFFFF9F0A.toInt()
        private val YELLOW = 0xFFFFD60A.toInt()
        private val PURPLE = 0xFF6E66FF.toInt()
        private val SUN = 0xFFFFB020.toInt()
        private val MOON = 0xFF7FA8FF.toInt()
        private val NEON_CYAN = 0xFF00E5FF.toInt()
        private val NEON_PINK = 0xFFFF2D95.toInt()
        private val NEON_LIME = 0xFFB4FF39.toInt()
        /** The colour-digits face cycles through these. */
        private val DIGIT_COLOURS = intArrayOf(
            0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt()
        )
    }
}
