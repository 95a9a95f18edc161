/*
 * Renders one of eighteen animated clock faces onto a black canvas and animates the change from
 * one face to the next. A self-reposting tick invalidates the view, onDraw works out transition
 * progress, and drawDesign dispatches the design number to a per-face routine. Every face draws
 * through the shared textPaint, strokePaint and fillPaint and the helpers drawText,
 * measureTextSize, drawTick and hueColor. Each routine therefore sets every paint property it
 * needs, and anything it changes that others rely on (shader, xfermode, stroke cap, text
 * alignment) it resets afterwards. The grayscale flag is raised only while the analog dials draw,
 * so applyGrayscale whitens just their colours.
 */
package app.ui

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
import app.signal.MiscUtils
import java.util.Calendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class WatchFaceView(context: CarLinkBindingActivity) : View(context) {
    /**
     * Index into designNames; the setter wraps any integer into range, negatives included, and
     * redraws.
     */
    var design = 0
        set(value) {
            // Double modulo keeps the result non-negative: with 18 names, -1 becomes (-1 + 18) %
            // 18 = 17 and 19 becomes 1.
            field = (value % designNames.size + designNames.size) % designNames.size
            invalidate()
        }
    var hud = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Epoch milliseconds of the pending alarm; getAlarmText treats any value at or before the
     * current time (including the default 0) as no alarm.
     */
    var alarmAt = 0L
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Seeded from the system 24-hour setting; it has no setter hook, so a change shows on the next
     * tick rather than at once.
     */
    var use24h = DateFormat.is24HourFormat(context)
    /**
     * When true, the analog dials copy this into grayscale so their ticks, numerals and hands go
     * through applyGrayscale.
     */
    var white = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Switches second hands and fractions to millisecond precision and shortens the tick interval
     * from 250 ms to 33 ms.
     */
    var smooth = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Per-draw flag consulted by applyGrayscale; dial routines set it from white and clear it
     * again, and drawDesign clears it after every face.
     */
    private var grayscale = false
    /**
     * Setting it also stamps playStartTime with the current wall-clock time.
     */
    var playing = false
        set(value) {
            field = value
            playStartTime = System.currentTimeMillis()
        }
    private var playStartTime = 0L

    /**
     * Called with the new, already wrapped design index after a horizontal fling.
     */
    var onDesignSwiped: ((Int) -> Unit)? = null

    /**
     * Returns the colour unchanged unless grayscale is set; otherwise keeps alpha and sets all
     * three channels to the brightest one.
     */
    fun applyGrayscale(color: Int): Int {
        if (!grayscale) return color
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Using the maximum channel keeps saturated colours bright: 0xFFFF6B6B (red 255) becomes
        // full white, and 0xFF64D2FF becomes white too because its blue is 255.
        val lum = maxOf(r, g, b)
        return Color.argb(Color.alpha(color), lum, lum, lum)
    }

    /**
     * Only horizontal flings change the design; everything else falls through to the default View
     * handling.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // The fling must be mostly horizontal and faster than 300 px/s horizontally, so
            // vertical drags and slow slides are ignored.
            if (kotlin.math.abs(velocityX) > kotlin.math.abs(velocityY) && kotlin.math.abs(velocityX) > 300) {
                // A leftward fling (negative velocity) moves to the next design and uses
                // transition 4, the left swipe; a rightward one goes back and uses 5.
                val dir = if (velocityX < 0) 1 else -1
                // Adding the size before the modulo keeps the index non-negative: design 0 flung
                // right gives (0 - 1 + 18) % 18 = 17, and 17 flung left gives 0.
                val newDesign = (design + dir + designNames.size) % designNames.size
                switchDesign(newDesign, if (dir > 0) 4 else 5)
                return true
            }
            return false
        }

        // Returning true claims the gesture at touch-down; without it the detector never receives
        // the later events that make up a fling.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        // A tap is a click, so the screen's click listener (the dashboard opens the clock) hears it.
        override fun onSingleTapUp(e: MotionEvent): Boolean = performClick()
    })

    /**
     * Starts an animated change: records the outgoing face, the transition style and the start
     * time, then switches design and notifies the listener.
     */
    fun switchDesign(newDesign: Int, type: Int) {
        // previousDesign must be captured before design is assigned, because onDraw draws both the
        // old and new faces from these two fields.
        previousDesign = design
        transitionType = type
        transitionStartTime = System.currentTimeMillis()
        design = newDesign
        onDesignSwiped?.invoke(design)
        postInvalidateOnAnimation()
    }

    /**
     * Shared by every text routine; drawText returns alignment to LEFT after each call, which
     * drawDateHeader relies on when it calls canvas.drawText directly.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle reused by drawText, measureTextSize and drawDateHeader to hold glyph
     * bounds without allocating per frame.
     */
    private val textBounds = Rect()

    private val boldTypeface = Typeface.create("sans-serif", Typeface.BOLD)
    private val semiboldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensedTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * Negative means no transition is running; onDraw resets it to -1 once the 700 ms transition
     * finishes.
     */
    private var previousDesign = -1
    private var transitionType = 0 // 0 to 6, anything else slides down
    private var transitionStartTime = 0L

    private val ledColor = 0xFFFF7A1A.toInt()

    /**
     * Redraws and reposts itself, so the face keeps updating while attached; the interval is
     * re-read on every run, so toggling smooth takes effect on the next tick.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            // While playing, the next design slides in every animationDuration ms.
            if (playing && System.currentTimeMillis() - playStartTime >= animationDuration) {
                playStartTime = System.currentTimeMillis()
                switchDesign(design + 1, kotlin.random.Random.nextInt(7))
            }
            invalidate()
            // Update more frequently if smooth seconds are enabled
            postDelayed(this, if (smooth) 33L else 250L)
        }
    }

    /**
     * The first tick is posted here and removed in onDetachedFromWindow, so no callbacks keep
     * firing for a detached view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); post(tickRunnable)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tickRunnable); super.onDetachedFromWindow()
    }

    /**
     * The detector sees every event first; only events it does not consume reach View's own touch
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDetector.onTouchEvent(event)) return true
        return super.onTouchEvent(event)
    }

    /**
     * Paints black, then either draws the current face alone or, mid-transition, draws the old and
     * new faces through drawTransitionFrame with eased offsets, alpha and scale.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val now = Calendar.getInstance(); now.timeInMillis = System.currentTimeMillis()
        val w = width.toFloat(); val h = height.toFloat()
        // Too-small views get only the black fill; every layout below divides the size into
        // fractions that would be meaningless this small.
        if (w < 10 || h < 10) return

        // Transitions last 700 ms: after 350 ms progress is 0.5, and anything past 700 ms clamps
        // to 1.
        val progress = if (previousDesign < 0) 1f else ((System.currentTimeMillis() - transitionStartTime) / 700f).coerceIn(0f, 1f)

        if (progress >= 1f) {
            // Clearing previousDesign here ends the transition, so later frames take this branch
            // straight away without timing.
            previousDesign = -1; drawDesign(canvas, design, now, w, h)
            // Keep redrawing about 30 times a second for the sweeping designs when smooth mode is on
            if (smooth && (design == 0 || design == 2 || design == 4 || design == 5 || design == 6 || design == 13 || design == 16 || design == 17)) {
                postInvalidateDelayed(33L)
            }
        } else {
            // Cosine ease-in-out
            val t = 1f - cos(progress * PI).toFloat()
            // Half of 1 - cos(pi * p) eases in and out: p = 0.25 gives about 0.146, p = 0.5 gives
            // 0.5 and p = 0.75 about 0.854.
            val easedProgress = t / 2f

            when (transitionType) {
                0 -> { // Zoom & fade: old face grows out, new face grows in
                    // The old face grows from scale 1 to 1.3 while fading out; the new one grows
                    // from 0.6 to 1.0 while fading in.
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f - easedProgress, 0f, 0f, 1f + (easedProgress * 0.3f))
                    drawTransitionFrame(canvas, w, h, now, design, easedProgress, 0f, 0f, 0.6f + (easedProgress * 0.4f))
                }

                1 -> { // Zoom (fade + scale)
                    // Here the old face shrinks to 0.6 and the new one shrinks from 1.4 to 1.0, so
                    // both move inwards.
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f - easedProgress, 0f, 0f, 1f - (easedProgress * 0.4f))
                    drawTransitionFrame(canvas, w, h, now, design, easedProgress, 0f, 0f, 1.4f - (easedProgress * 0.4f))
                }

                2 -> { // Crossfade
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f - easedProgress, 0f, 0f, 1f)
                    drawTransitionFrame(canvas, w, h, now, design, easedProgress, 0f, 0f, 1f)
                }

                3 -> { // Quick Fade to Black & In
                    // Only one face is drawn: the old one during the first half and the new one
                    // during the second, with no overlap.
                    val alphaOut = if (progress < 0.5f) previousDesign else design
                    // Uses linear progress: at 0.25 the old face is at alpha 0.5, at 0.5 the
                    // screen is black, and at 0.75 the new face is at 0.5.
                    val alpha = if (progress < 0.5f) 1f - (progress * 2f) else (progress * 2f) - 1f
                    drawTransitionFrame(canvas, w, h, now, alphaOut, alpha, 0f, 0f, 1f)
                }

                4 -> { // Swipe Left
                    // The old face slides from x = 0 to -w while the new one follows from +w to 0,
                    // so the two stay edge to edge throughout.
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f, -easedProgress * w, 0f, 1f)
                    drawTransitionFrame(canvas, w, h, now, design, 1f, (1f - easedProgress) * w, 0f, 1f)
                }

                5 -> { // Swipe Right
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f, easedProgress * w, 0f, 1f)
                    // Mirror of the left swipe: the new face enters from -w.
                    drawTransitionFrame(canvas, w, h, now, design, 1f, (1f - easedProgress) * -w, 0f, 1f)
                }

                6 -> { // Swipe Up
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f, 0f, -easedProgress * h, 1f)
                    drawTransitionFrame(canvas, w, h, now, design, 1f, 0f, (1f - easedProgress) * h, 1f)
                }

                else -> { // Swipe Down
                    drawTransitionFrame(canvas, w, h, now, previousDesign, 1f, 0f, easedProgress * h, 1f)
                    drawTransitionFrame(canvas, w, h, now, design, 1f, 0f, (1f - easedProgress) * -h, 1f)
                }
            }
            // Requests the next frame on the animation clock so the transition runs at display
            // rate, independent of the tick interval.
            postInvalidateOnAnimation()
        }
    }

    /**
     * Draws one face into its own offscreen layer so alpha applies to the whole face, then moves
     * and scales it about the view centre.
     */
    private fun drawTransitionFrame(canvas: Canvas, w: Float, h: Float, now: Calendar, d: Int, alpha: Float, dx: Float = 0f, dy: Float = 0f, scale: Float = 1f) {
        if (alpha <= 0.01f) return
        // Layer bounds are taken in view coordinates before the translate, so a sliding face is
        // clipped to the visible area.
        val saveCount = canvas.saveLayerAlpha(0f, 0f, w, h, (alpha * 255).toInt().coerceIn(0, 255))
        canvas.translate(dx, dy)
        canvas.scale(scale, scale, w / 2f, h / 2f)
        // The opaque black fill inside the layer hides whatever is underneath at full alpha, which
        // is what makes a swipe look like two separate panels.
        canvas.drawColor(Color.BLACK)
        drawDesign(canvas, d, now, w, h)
        canvas.restoreToCount(saveCount)
    }

    /**
     * Maps a design index to its routine; every index outside 1..17, including 0, draws the analog
     * dial without numerals.
     */
    private fun drawDesign(canvas: Canvas, d: Int, now: Calendar, w: Float, h: Float) {
        when (d) {
            1 -> drawDialWithDate(canvas, now) { drawGradientDigital(canvas, now, it) }
            2 -> drawClassicDial(canvas, now, RectF(0f, 0f, w, h))
            3 -> drawDateLayout(canvas, now, w, h)
            4 -> drawDialWithDate(canvas, now) { drawAnalogDial(canvas, now, it, true) }
            5 -> drawDialWithDate(canvas, now) { drawMinimalDial(canvas, now, it) }
            6 -> drawCalendarLayout(canvas, now)
            7 -> drawColourDigits(canvas, now, w, h)
            8 -> drawDialWithDate(canvas, now) { drawNeonRings(canvas, now, it) }
            9 -> drawFlipCards(canvas, now, w, h)
            10 -> drawWordClock(canvas, now, w, h)
            11 -> drawSunArc(canvas, now, w, h)
            12 -> drawGradientTime(canvas, now, w, h)
            13 -> drawOrbit(canvas, now, w, h)
            14 -> drawBinary(canvas, now, w, h)
            15 -> drawLed(canvas, now, w, h)
            16 -> drawDashboard(canvas, now, w, h)
            17 -> drawProgressBars(canvas, now, w, h)
            else -> drawDialWithDate(canvas, now) { drawAnalogDial(canvas, now, it, false) }
        }
        // Makes sure no grayscale state leaks into the next face or the next frame, whichever
        // routine drew last.
        grayscale = false
    }

    // Dial on the left and date on the right when wide, otherwise dial on top and date below.
    private inline fun drawDialWithDate(canvas: Canvas, now: Calendar, drawDial: (RectF) -> Unit) {
        // Example: w = 1000, h = 600 counts as wide since 1000 >= 720; the dial is min(600, 500) =
        // 500 px square centred at x = 270, and the date fills the right half.
        val w = width.toFloat(); val h = height.toFloat()
        // Wide means at least 1.2 times as wide as tall; drawCalendarLayout, drawDateLayout,
        // drawDashboard and drawFlipCards use the same test.
        if (w >= 1.2f * h) {
            val size = minOf(h, w * 0.5f)
            val cx = 0.27f * w
            drawDial(RectF(cx - size / 2f, (h - size) / 2f, cx + size / 2f, (size + h) / 2f))
            drawDateHeader(canvas, now, RectF(w * 0.5f, 0f, w, h))
        } else {
            // In the tall branch the dial takes at most 55% of the height, and the date gets
            // everything below it.
            val size = minOf(w, h * 0.55f)
            val top = h * 0.04f
            drawDial(RectF((w - size) / 2f, top, (w + size) / 2f, size + top))
            drawDateHeader(canvas, now, RectF(0f, size + top, w, h))
        }
    }

    /**
     * Pairs the minimal dial with a month grid using the same wide or tall split as
     * drawDialWithDate, but with smaller fractions that leave margins around the grid.
     */
    private fun drawCalendarLayout(canvas: Canvas, now: Calendar) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w >= 1.2f * h) {
            val size = minOf(0.86f * h, 0.42f * w)
            val cx = 0.27f * w
            drawMinimalDial(canvas, now, RectF(cx - size / 2f, (h - size) / 2f, cx + size / 2f, (size + h) / 2f))
            drawMonthGrid(canvas, now, RectF(0.53f * w, 0.08f * h, w * 0.93f, h * 0.92f))
        } else {
            val size = minOf(0.86f * w, 0.45f * h)
            val top = 0.04f * h
            drawMinimalDial(canvas, now, RectF((w - size) / 2f, top, (w + size) / 2f, top + size))
            drawMonthGrid(canvas, now, RectF(w * 0.06f, 0.06f * h + size, w * 0.94f, h * 0.96f))
        }
    }

    /**
     * Builds "HH:MM" in 24-hour mode and "H:MM" with no padding and no AM/PM in 12-hour mode;
     * several faces split or reuse this string.
     */
    private fun formatTime(now: Calendar): String {
        val h24 = now.get(Calendar.HOUR_OF_DAY)
        val timeStr: String
        if (use24h) {
            timeStr = String.format(Locale.US, "%02d:%02d", h24, now.get(Calendar.MINUTE))
        } else {
            // Hours 0 and 12 both show as 12: 00:05 becomes "12:05" and 13:05 becomes "1:05".
            val h12 = h24 % 12; val hh = if (h12 == 0) 12 else h12
            timeStr = String.format(Locale.US, "%d:%02d", hh, now.get(Calendar.MINUTE))
        }
        return timeStr
    }

    // ---------- Individual Watch Face Designs ----------

    private fun drawDateHeader(canvas: Canvas, now: Calendar, bounds: RectF) {
        // English short names are used whatever the device locale, so the layout widths measured
        // below stay predictable.
        val dayOfWeek = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val monthName = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val dateStr = "$dayOfWeek $monthName"

        val typeface = boldTypeface
        val maxW = bounds.width() * 0.72f
        val maxH = bounds.height() * 0.13f
        // The size is fitted to the whole "day month" string, then both halves are drawn at that
        // size.
        val size = measureTextSize(dateStr, typeface, maxW, maxH, 1.0f)

        textPaint.apply {
            this.typeface = typeface
            textSize = size
            textScaleX = 1.0f
        }

        // The width of the day with its trailing space is where the month starts, and the full
        // string width is used to centre the pair.
        val dayWidth = textPaint.measureText("$dayOfWeek ")
        val monthWidth = textPaint.measureText(dateStr)
        textPaint.getTextBounds(dateStr, 0, dateStr.length, textBounds)

        // Left edge that centres the combined string; the two halves share it so they read as one
        // line in two colours.
        val baseVisualLeft = bounds.centerX() - (monthWidth / 2f)
        // Subtracting exactCenterY centres the glyphs vertically at 20% down the box instead of
        // sitting them on a baseline.
        val baseY = bounds.top + bounds.height() * 0.20f - textBounds.exactCenterY()

        textPaint.color = applyGrayscale(COLOR_RED) // red for day
        canvas.drawText("$dayOfWeek ", baseVisualLeft, baseY, textPaint)
        textPaint.color = applyGrayscale(COLOR_LIGHT_GRAY) // light gray for month
        canvas.drawText(monthName, baseVisualLeft + dayWidth, baseY, textPaint)

        // Day of month Big
        val dayNumber = now.get(Calendar.DAY_OF_MONTH).toString()
        // The big day number is fitted to 75% of the width and 55% of the height, and its hue
        // follows the weekday: Sunday is 0 of 7, Saturday 6 of 7.
        drawText(canvas, dayNumber, bounds.centerX(), bounds.top + bounds.height() * 0.62f,
            measureTextSize(dayNumber, semiboldTypeface, bounds.width() * 0.75f, bounds.height() * 0.55f, 1.0f),
            hueColor(now.get(Calendar.DAY_OF_WEEK) - 1, 7, 0.6f, 1f), semiboldTypeface)
    }

    /**
     * Analog dial filling 46% of the bounds width: with numbers, 60 ticks plus numerals; without,
     * 12 bold bars; hands are drawn on top.
     */
    private fun drawAnalogDial(canvas: Canvas, now: Calendar, bounds: RectF, numbers: Boolean) {
        val cx = bounds.centerX(); val cy = bounds.centerY(); val r = bounds.width() * 0.46f; grayscale = white
        if (numbers) {
            for (i in 0 until 60) {
                // Every fifth tick is a major one: longer, thicker, and coloured by hour so it
                // matches the numeral next to it.
                val major = i % 5 == 0; val angle = i * 6.0
                drawTick(canvas, cx, cy, angle, r * if (major) 0.86f else 0.90f, r * 0.97f,
                    r * if (major) 0.035f else 0.022f, if (major) hueColor(i / 5, 12, 0.6f, 1f) else hueColor(i, 60, 0.35f, 0.75f))
            }
            // Numerals sit at 70% of the radius; sin gives x and -cos gives y, so angle 0 is 12
            // o'clock and angles run clockwise.
            for (n in 1..12) {
                val rad = Math.toRadians(n * 30.0)
                val x = cx + sin(rad).toFloat() * r * 0.70f; val y = cy - cos(rad).toFloat() * r * 0.70f
                drawText(canvas, n.toString(), x, y, r * 0.20f, hueColor(n % 12, 12, 0.6f, 1f), semiboldTypeface)
            }
        } else {
            for (i in 0 until 12) {
                val angle = i * 30.0
                drawTick(canvas, cx, cy, angle, r * 0.74f, r * 0.96f, r * 0.055f, hueColor(i, 12, 0.6f, 1f))
            }
        }
        // grayscale stays raised through the hands so they whiten too, then drops for whatever
        // draws next.
        drawHands(canvas, now, cx, cy, r, COLOR_ORANGE); grayscale = false
    }

    /**
     * Dial whose ticks follow a square outline through radiusScale; because rx equals ry, ticks at
     * the diagonals reach out to the corners.
     */
    private fun drawMinimalDial(canvas: Canvas, now: Calendar, bounds: RectF) {
        val cx = bounds.centerX(); val cy = bounds.centerY(); val r = bounds.width() * 0.47f
        grayscale = white
        for (i in 0 until 60) {
            // Three tick lengths: quarter-hours from 80%, other hours from 68%, minutes from 90%
            // of the local radius.
            val angle = i * 6.0; val radius = radiusScale(angle, r, r); val major = i % 5 == 0
            if (i % 15 == 0) {
                drawTick(canvas, cx, cy, angle, radius * 0.80f, radius * 0.97f, r * 0.03f, hueColor(i / 5, 12, 0.6f, 1f))
            } else if (major) {
                drawTick(canvas, cx, cy, angle, radius * 0.68f, radius * 0.97f, r * 0.03f, hueColor(i / 5, 12, 0.6f, 1f))
            } else {
                drawTick(canvas, cx, cy, angle, radius * 0.90f, radius * 0.97f, r * 0.022f, hueColor(i, 60, 0.35f, 0.7f))
            }
        }
        // Only 12, 3, 6 and 9 are labelled, placed at 62% of the square-traced radius for their
        // angle.
        arrayOf(0 to "12", 3 to "3", 6 to "6", 9 to "9").forEach { (value, label) ->
            val angle = value * 30.0; val radius = radiusScale(angle, r, r) * 0.62f
            val rad = Math.toRadians(angle)
            val x = cx + sin(rad).toFloat() * radius
            val y = cy - cos(rad).toFloat() * radius
            drawText(canvas, label, x, y, r * 0.22f, hueColor(value, 12, 0.6f, 1f), semiboldTypeface)
        }
        drawHands(canvas, now, cx, cy, r * 0.95f, COLOR_ORANGE); grayscale = false
    }

    /**
     * Full-view dial whose outline follows the view's own rectangle (rx by ry); r, the smaller
     * half-size, scales strokes and text so they stay in proportion.
     */
    private fun drawClassicDial(canvas: Canvas, now: Calendar, bounds: RectF) {
        val cx = bounds.centerX(); val cy = bounds.centerY(); val rx = bounds.width() * 0.46f
        val ry = bounds.height() * 0.46f; val r = minOf(rx, ry); grayscale = white
        // --- ticks and numerals first so the alarm, date and hands sit on top of them ---
        for (t in 0 until 60) {
            // radiusScale puts each tick's outer end on the rectangle's edge, so on a wide view
            // the ticks at 3 and 9 reach further than those at 12 and 6.
            val angle = t * 6.0; val radius = radiusScale(angle, rx, ry)
            val hour = t % 5 == 0; val quarter = t % 15 == 0
            // The 3 and 9 ticks are 42% of r long, the 12 and 6 ticks 10%, other hours run from
            // 60% of the edge distance, and minutes are short and gray.
            if (quarter && (t == 15 || t == 45)) {   // long tick at 3 and 9
                drawTick(canvas, cx, cy, angle, radius - r * 0.42f, radius, r * 0.020f, hueColor(t / 5, 12, 0.6f, 1f))
            } else if (quarter) {
                drawTick(canvas, cx, cy, angle, radius - r * 0.10f, radius, r * 0.020f, hueColor(t / 5, 12, 0.6f, 1f))
            } else if (hour) {
                drawTick(canvas, cx, cy, angle, radius * 0.60f, radius, r * 0.020f, hueColor(t / 5, 12, 0.6f, 1f))
            } else {
                drawTick(canvas, cx, cy, angle, radius - r * 0.10f, radius, r * 0.012f, COLOR_DIM_GRAY)
            }
        }
        arrayOf(0 to "12", 3 to "3", 6 to "6", 9 to "9").forEach { (value, label) ->
            val angle = value * 30.0; val radius = radiusScale(angle, rx, ry)
            // 12 and 6 sit closer to the centre than 3 and 9
            val numRadius = radius * if (value % 6 == 0) 0.58f else 0.66f
            val rad = Math.toRadians(angle)
            val x = cx + sin(rad).toFloat() * numRadius
            val y = cy - cos(rad).toFloat() * numRadius
            drawText(canvas, label, x, y, r * 0.30f, hueColor(value, 12, 0.6f, 1f), semiboldTypeface, 1.35f, Paint.Align.CENTER)
        }
        // Dropped before the alarm and date so those always keep their colours even when white is
        // set.
        grayscale = false

        // --- alarm on the left centre (icon + label) ---
        val chHeight = r * 0.13f
        // Compact is false here, so the AM/PM suffix follows the time with no space.
        val alarm = getAlarmText(false)
        if (alarm != null) {
            val ax = cx - rx * 0.29f
            textPaint.typeface = boldTypeface; textPaint.textSize = chHeight; textPaint.textScaleX = 1f
            val hubR = chHeight * 1.10f
            // The icon sits left of the centred label: half the label width, plus 0.75 of the
            // character height, to the left of ax.
            drawHandHub(canvas, ax - textPaint.measureText(alarm) / 2f - chHeight * 0.75f, cy, hubR, COLOR_ORANGE)
            drawText(canvas, alarm, ax, cy, chHeight, COLOR_TEXT, boldTypeface)
        }

        // --- date on the right centre (day | day-number) ---
        val dow = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)?.uppercase(Locale.ENGLISH) ?: ""
        val dom = now.get(Calendar.DAY_OF_MONTH).toString()
        textPaint.typeface = boldTypeface; textPaint.textSize = chHeight; textPaint.textScaleX = 1f
        val dowTotal = textPaint.measureText("$dow ")
        val domTotal = textPaint.measureText(dow + " " + dom)
        // Left start that centres "DOW dom" on a point 33% of rx right of centre; each half is
        // then drawn left-aligned from there.
        val ax = cx + rx * 0.33f - domTotal / 2f
        drawText(canvas, "$dow ", ax, cy, chHeight, COLOR_RED, boldTypeface, align = Paint.Align.LEFT)
        drawText(canvas, dom, ax + dowTotal, cy, chHeight, COLOR_TEXT, boldTypeface, align = Paint.Align.LEFT)

        // Minutes as a fraction that includes whole seconds, so the minute hand creeps: 10 minutes
        // 30 seconds gives 10.5.
        val minu = now.get(Calendar.SECOND) / 60.0 + now.get(Calendar.MINUTE)
        // Calendar.HOUR is 0 to 11, so hr is a 12-hour dial value: at 3:30 it is 3.5, and 3.5 * 30
        // = 105 degrees.
        val hr = minu / 60.0 + now.get(Calendar.HOUR)

        grayscale = white

        val hourLen = ry * 0.62f; val minuteLen = ry * 0.98f; val secondLen = ry * 0.92f
        val hw = r * 0.045f
        // Hand lengths come from ry, so on a wide view they are limited by the shorter vertical
        // half-size.
        drawLineHand(canvas, cx, cy, hr * 30, hourLen, hw, 0xFFFF6B6B.toInt())
        drawLineHand(canvas, cx, cy, minu * 6, minuteLen, hw, 0xFF64D2FF.toInt())
        drawSecondHand(canvas, cx, cy, getSecondAngle(now), secondLen, r * 0.010f, COLOR_ORANGE)
        grayscale = false
    }

    /**
     * Draws a hand from the centre towards a clock angle (0 at 12, clockwise), thin for its first
     * 18% and at full width beyond.
     */
    private fun drawLineHand(canvas: Canvas, cx: Float, cy: Float, angle: Double, length: Float, width: Float, color: Int) {
        val rad = Math.toRadians(angle)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        strokePaint.color = applyGrayscale(color)
        // tapered: a thin stub from the centre, then the full-width rest
        strokePaint.strokeWidth = width * 0.40f
        // End of the thin stub; the thick segment starts exactly here so the two parts join
        // without a gap.
        val tx = dx * length * 0.18f
        val ty = dy * length * 0.18f
        canvas.drawLine(cx, cy, cx + tx, cy + ty, strokePaint)
        strokePaint.strokeWidth = width
        canvas.drawLine(cx + tx, cy + ty, cx + dx * length, cy + dy * length, strokePaint)
    }

    // Thin second hand with a short tail and a ringed hub.
    private fun drawSecondHand(canvas: Canvas, cx: Float, cy: Float, angle: Double, length: Float, width: Float, color: Int) {
        // Unlike drawLineHand, dx and dy are already scaled to full length, which lets the tail be
        // a simple 18% in the opposite direction.
        val rad = Math.toRadians(angle)
        val dx = sin(rad).toFloat() * length
        val dy = -cos(rad).toFloat() * length
        strokePaint.color = applyGrayscale(color)
        strokePaint.strokeWidth = width
        // The line runs from 18% behind the centre to the tip, giving the short counterweight
        // tail.
        canvas.drawLine(cx - dx * 0.18f, cy - 0.18f * dy, cx + dx, cy + dy, strokePaint)
        fillPaint.color = applyGrayscale(color)
        canvas.drawCircle(cx, cy, 2.6f * width, fillPaint)
        // A black disc inside the coloured one makes the ring; it is plain black, so it is never
        // affected by grayscale.
        fillPaint.color = Color.BLACK
        canvas.drawCircle(cx, cy, width * 1.1f, fillPaint)
    }

    // Wide: big time on the left, date top-right and alarm bottom-right.
    // Otherwise: date on top, big time in the middle and alarm below.
    private fun drawDateLayout(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        // Text-only face; the wide test decides which branch positions the time, date and alarm.
        val timeStr = formatTime(now)
        val dow = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)?.uppercase(Locale.ENGLISH) ?: ""
        val dom = now.get(Calendar.DAY_OF_MONTH).toString()
        // dSize scales with height when wide and with width when tall, so the date text tracks the
        // view's shorter side in both.
        val wide = w >= h * 1.2f
        val dSize = if (wide) h * 0.075f else w * 0.070f
        if (wide) {
            val timeSize = measureTextSize(timeStr, condensedTypeface, w * 0.62f, h * 0.74f, 0.82f)
            drawText(canvas, timeStr, w * 0.43f, h * 0.52f, timeSize, COLOR_INDIGO, condensedTypeface, 0.82f)

            val cx2 = w * 0.74f
            textPaint.typeface = boldTypeface; textPaint.textSize = dSize; textPaint.textScaleX = 1f
            val dowW = textPaint.measureText("$dow ")
            drawText(canvas, "$dow ", cx2, h * 0.20f, dSize, COLOR_INDIGO, boldTypeface, align = Paint.Align.LEFT)
            drawText(canvas, dom, cx2 + dowW, h * 0.20f, dSize, COLOR_TEXT, boldTypeface, align = Paint.Align.LEFT)

            // The icon and label appear only when getAlarmText returns a future alarm; compact
            // mode puts a space before AM/PM.
            getAlarmText(true)?.let { alarm ->
                val hubR = dSize * 1.10f
                drawHandHub(canvas, dSize * 0.55f + cx2, h * 0.76f, hubR, COLOR_INDIGO)
                drawText(canvas, alarm, cx2, h * 0.87f, dSize, COLOR_TEXT, boldTypeface, align = Paint.Align.LEFT)
            }
        } else {
            val timeSize = measureTextSize(timeStr, condensedTypeface, w * 0.9f, h * 0.45f, 0.82f)
            drawText(canvas, timeStr, w / 2f, h * 0.45f, timeSize, COLOR_INDIGO, condensedTypeface, 0.82f)

            textPaint.typeface = boldTypeface; textPaint.textSize = dSize; textPaint.textScaleX = 1f
            val dowW = textPaint.measureText("$dow ")
            val total = textPaint.measureText("$dow $dom")
            val dateL = w / 2f - total / 2f
            drawText(canvas, "$dow ", dateL, h * 0.12f, dSize, COLOR_INDIGO, boldTypeface, align = Paint.Align.LEFT)
            drawText(canvas, dom, dateL + dowW, h * 0.12f, dSize, COLOR_TEXT, boldTypeface, align = Paint.Align.LEFT)

            getAlarmText(true)?.let { alarm ->
                val hubR = dSize * 1.10f
                drawHandHub(canvas, w / 2f, h * 0.80f, hubR, COLOR_INDIGO)
                drawText(canvas, alarm, w / 2f, h * 0.88f, dSize, COLOR_TEXT, boldTypeface)
            }
        }
    }

    /**
     * Monthly calendar: a header row with the month and another calendar date, a row of weekday
     * letters, then the days, Sunday first.
     */
    private fun drawMonthGrid(canvas: Canvas, now: Calendar, bounds: RectF) {
        val monthName = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
            ?.uppercase(Locale.ENGLISH) ?: ""

        // first day of month offset
        val first = now.clone() as Calendar
        first.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives the column of the 1st, with
        // Sunday at 0.
        val startOffset = first.get(Calendar.DAY_OF_WEEK) - 1
        val daysInMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Ceiling division: a month of 31 days starting on Saturday (offset 6) needs (6 + 31 + 6)
        // / 7 = 6 rows.
        val totalRows = (startOffset + daysInMonth + 6) / 7

        // The grid uses rows + 2 (header and weekday rows), but never fewer than 6 slots, so short
        // months do not get huge cells: 6 day rows use 8, 4 rows still use 6.
        val headerH = bounds.height() / maxOf(totalRows + 2, 6)
        val colW = bounds.width() / 7f
        val fontSize = minOf(headerH * 0.42f, colW * 0.42f)
        // Header text is centred in the first slot, half a slot below the top.
        val topY = bounds.top + headerH * 0.5f

        // month name header, left-aligned, then a divider and the Hijri date
        textPaint.typeface = boldTypeface
        textPaint.textSize = fontSize
        textPaint.textScaleX = 1f
        val monthW = textPaint.measureText(monthName)
        drawText(canvas, monthName, bounds.left, topY, fontSize, COLOR_RED,
            boldTypeface, align = Paint.Align.LEFT)
        strokePaint.color = 0xFF3A3A3C.toInt()
        strokePaint.strokeWidth = fontSize * 0.06f
        val dividerX = bounds.left + monthW + fontSize * 0.45f
        canvas.drawLine(dividerX, topY - fontSize * 0.55f, dividerX, topY + fontSize * 0.55f, strokePaint)
        // Only month and day are used; the month is read as 1 to 12, since it indexes the 12-entry
        // name list with hijriMonth - 1.
        val (_, hijriMonth, hijriDay) = MiscUtils.toIslamicDate(now)
        // Drawn just right of the divider, with the same gap on that side as between the month
        // name and the divider.
        drawText(canvas, "$hijriDay ${arabicHijriMonths[hijriMonth - 1]}", dividerX + fontSize * 0.45f, topY, fontSize, COLOR_GRAY,
            boldTypeface, align = Paint.Align.LEFT)

        // weekday row
        arrayOf("S","M","T","W","T","F","S").forEachIndexed { i, d ->
            val x = bounds.left + (i + 0.5f) * colW
            // The weekday letters fill the second slot; Sunday is gray and the rest take hues
            // matching their day columns below.
            val y = bounds.top + headerH * 1.5f
            drawText(canvas, d, x, y, fontSize * 0.95f,
                if (i == 0) COLOR_GRAY else hueColor(i, 7, 0.6f, 1f),
                semiboldTypeface)
        }

        val today = now.get(Calendar.DAY_OF_MONTH)
        for (day in 1..daysInMonth) {
            // Continuing from startOffset wraps each day into row and column: with offset 3, day 5
            // is index 7, giving row 1, column 0.
            val idx = startOffset + day - 1
            val col = idx % 7; val row = idx / 7
            val x = bounds.left + (col + 0.5f) * colW
            // Day rows start at slot 2; the +0.5 centres text in its slot.
            val y = bounds.top + (row + 2.5f) * headerH
            if (day == today) {
                fillPaint.color = COLOR_RED
                canvas.drawCircle(x, y, minOf(headerH, colW) * 0.43f, fillPaint)
                drawText(canvas, day.toString(), x, y, fontSize, Color.WHITE, boldTypeface)
            } else {
                // Non-today days use a paler hue (saturation 0.3) for their column, with Sundays
                // gray.
                val col2 = if (col == 0) COLOR_GRAY else hueColor(col, 7, 0.3f, 1f)
                drawText(canvas, day.toString(), x, y, fontSize, col2, semiboldTypeface)
            }
        }
    }

    /**
     * Three concentric progress rings (seconds, minutes, hours, outside in), each starting at 12
     * o'clock, with the time in the middle drawn in a gradient.
     */
    private fun drawNeonRings(canvas: Canvas, now: Calendar, bounds: RectF) {
        val cx = bounds.centerX(); val cy = bounds.centerY(); val r = bounds.width() * 0.44f
        // Milliseconds are always included here, so the seconds ring sweeps smoothly whenever a
        // frame is drawn.
        val sec = now.get(Calendar.MILLISECOND) / 1000f + now.get(Calendar.SECOND)
        val secFrac = sec / 60f
        val minFrac = (now.get(Calendar.MINUTE) + secFrac) / 60f
        val ringW = 0.085f * r
        val hourFrac = (now.get(Calendar.HOUR) + minFrac) / 12f
        val rings = listOf(secFrac to COLOR_CYAN, minFrac to COLOR_PINK, hourFrac to COLOR_LIME)
        for ((i, ring) in rings.withIndex()) {
            val (fraction, color) = ring
            // Each ring is 1.55 ring-widths inside the previous one, leaving a gap of 0.55 of a
            // ring width between them.
            val ringR = r - i * ringW * 1.55f
            val rect = RectF(cx - ringR, cy - ringR, cx + ringR, ringR + cy)
            strokePaint.strokeWidth = ringW
            val rgb = color and 0xFFFFFF
            // The faint full-circle track uses the ring colour with its alpha byte swapped for
            // 0x2E.
            strokePaint.color = 0x2E000000 or rgb
            canvas.drawArc(rect, 0f, 360f, false, strokePaint)
            // wide faint glow under the progress arc
            strokePaint.strokeWidth = 1.9f * ringW
            strokePaint.color = rgb or 0x30000000
            val sweep = fraction * 360f
            // Angle -90 is the top in Canvas arc angles, which run clockwise from 3 o'clock.
            canvas.drawArc(rect, -90f, sweep, false, strokePaint)
            strokePaint.strokeWidth = ringW
            strokePaint.color = color
            canvas.drawArc(rect, -90f, sweep, false, strokePaint)
        }
        // Inner edge of the innermost ring, which bounds the time text: outer radius minus two
        // ring steps and a ring width.
        val inner = r - 2 * ringW * 1.55f - ringW
        val timeStr = formatTime(now)
        // A shader on the shared paint overrides its colour, so the time shows the gradient
        // instead of COLOR_TEXT; it is cleared right after drawing.
        textPaint.shader = LinearGradient(cx - inner, 0f, cx + inner, 0f, intArrayOf(COLOR_CYAN, COLOR_PINK, COLOR_LIME), null,
            Shader.TileMode.CLAMP)
        drawText(canvas, timeStr, cx, cy, measureTextSize(timeStr, boldTypeface, 1.45f * inner, inner * 0.55f, 1.0f), COLOR_TEXT, boldTypeface)
        textPaint.shader = null
    }

    /**
     * A ring of 60 hue-graded ticks round a gradient time; the ticks stop 7% of r inside the edge.
     */
    private fun drawGradientDigital(canvas: Canvas, now: Calendar, bounds: RectF) {
        val cx = bounds.centerX(); val cy = bounds.centerY(); val r = bounds.width() * 0.46f
        for (i in 0 until 60) {
            val angle = i * 6.0; val radius = radiusScale(angle, r, r)
            // Hue steps through the full circle over 60 ticks starting at 200 degrees, so the
            // first and last ticks have almost the same colour.
            drawTick(canvas, cx, cy, angle, radius - 0.07f * r, radius, r * 0.022f, hueColor(i, 60, 0.6f, 1f))
        }
        val timeStr = formatTime(now)
        textPaint.shader = LinearGradient(cx - r, 0f, cx + r, 0f,
            intArrayOf(0xFF64D2FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        drawText(canvas, timeStr, cx, cy, measureTextSize(timeStr, condensedTypeface, 1.55f * r, 0.8f * r, 0.9f), COLOR_TEXT, condensedTypeface, 0.9f)
        // Clearing the shader is required because textPaint is shared; without it every later text
        // would keep this gradient.
        textPaint.shader = null
    }

    /**
     * Large overlapping, slightly tilted digits blended together, with a two-dot colon before the
     * minutes and an optional tilted alarm label.
     */
    private fun drawColourDigits(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val digits = formatTime(now).replace(":", "")
        val typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)!!
        val size = measureTextSize("8", typeface, w * 0.3f, h * 0.76f, 1.0f)
        textPaint.typeface = typeface; textPaint.textSize = size; textPaint.textScaleX = 1f
        // Digits are spaced at 78% of a real digit's width, so neighbours overlap and the blend
        // shows where they cross.
        val digitW = textPaint.measureText("8") * 0.78f
        val colonGap = 0.05f * digitW
        // x starts at the centre of the first digit so that all digits plus the colon gap are
        // centred: left edge plus half a digit.
        var x = (w - (digits.length * digitW + colonGap)) / 2f + digitW / 2f
        // The minutes are always the last two characters, so the colon goes before index length -
        // 2: "1205" and "905" both get it before the "0".
        val colonIndex = digits.length - 2
        val y = 0.47f * h
        var colonX = 0f
        // Overlapping digits blend with SCREEN inside their own layer
        val saveCount = canvas.saveLayer(0f, 0f, w, h, null)
        // The layer starts transparent, so SCREEN combines the digits only with each other, not
        // with the black view background.
        val screen = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        textPaint.xfermode = screen
        fillPaint.xfermode = screen
        for (i in digits.indices) {
            if (i == colonIndex) {
                // At this point x - digitW / 2 is the boundary between hours and minutes; the
                // colon sits in the middle of the added gap.
                colonX = colonGap / 2f + (x - digitW / 2f)
                x += colonGap
            }
            canvas.save()
            // Each digit is turned 2.5 degrees anticlockwise about its own centre, then the
            // rotation is undone before the next one.
            canvas.rotate(-2.5f, x, y)
            drawText(canvas, digits[i].toString(), x, y, size, COLOUR_DIGIT_COLORS[i % COLOUR_DIGIT_COLORS.size], typeface)
            canvas.restore()
            x += digitW
        }
        fillPaint.color = 0xFFC8CCD4.toInt()
        val dotR = 0.09f * h
        val dotOffset = h * 0.17f
        canvas.drawCircle(colonX, y - dotOffset, dotR, fillPaint)
        canvas.drawCircle(colonX, dotOffset + y, dotR, fillPaint)
        // Xfermodes are cleared before the layer is composited so later drawing on the shared
        // paints blends normally.
        textPaint.xfermode = null
        fillPaint.xfermode = null
        canvas.restoreToCount(saveCount)
        val alarm = getAlarmText(true)
        if (alarm != null) {
            val alarmSize = h * 0.06f
            val ax = w * 0.69f
            // The label is clamped so its centre stays at least one text height above the bottom
            // edge.
            val ay = minOf(0.92f * h, h - alarmSize)
            canvas.save()
            canvas.rotate(-6f, ax, ay)
            drawHandHub(canvas, ax - 0.9f * alarmSize, ay, 1.1f * alarmSize, COLOR_RED)
            drawText(canvas, alarm, ax, ay, alarmSize, Color.WHITE, semiboldTypeface, align = Paint.Align.LEFT)
            canvas.restore()
        }
    }

    /**
     * A half-circle arc over a horizon shows progress through the 12-hour day (6 AM to 6 PM) or
     * night, with a glowing marker, the time and the date.
     */
    private fun drawSunArc(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val minutes = (now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60).toFloat()
        val dayMinutes = now.get(Calendar.SECOND) / 60f + minutes
        // The range is inclusive at both ends, so 18:00:00 exactly still counts as day.
        val isDay = dayMinutes in 360f..1080f
        // Sun runs 6 AM to 6 PM, moon 6 PM to 6 AM
        val progress = (if (isDay) dayMinutes - 360f else (dayMinutes + 360f) % 1440f) / 720f
        // The arc radius is capped by 40% of the width and 55% of the height.
        val radius = minOf(0.4f * w, h * 0.55f)
        val cx = w / 2f
        val horizonY = h * 0.66f
        val left = cx - radius
        val right = cx + radius
        val arcRect = RectF(left, horizonY - radius, right, horizonY + radius)
        val color = if (isDay) COLOR_AMBER else COLOR_NIGHT_BLUE
        strokePaint.strokeWidth = 0.012f * radius
        strokePaint.color = 0xFF3A3A3C.toInt()
        canvas.drawArc(arcRect, 180f, 180f, false, strokePaint)
        strokePaint.strokeWidth = 0.03f * radius
        strokePaint.color = color
        // Drawn from 180 degrees (left) clockwise over the top, so the lit arc rises from the left
        // horizon towards the right.
        canvas.drawArc(arcRect, 180f, progress * 180f, false, strokePaint)
        strokePaint.strokeWidth = 0.01f * radius
        strokePaint.color = 0xFF5A5A5E.toInt()
        canvas.drawLine(w * 0.04f, horizonY, w * 0.96f, horizonY, strokePaint)
        // Adding 180 degrees maps progress 0 to the left end, 0.5 to the top (270 degrees, where
        // sin is -1) and 1 to the right end.
        val rad = Math.toRadians(progress * 180.0 + 180.0)
        val sunX = cos(rad).toFloat() * radius + cx
        val sunY = sin(rad).toFloat() * radius + horizonY
        // glow rings: size factor to alpha
        for ((scale, alpha) in listOf(3.2f to 34, 2.2f to 68, 1.5f to 119)) {
            // Alpha goes into the top byte: each larger ring is fainter, 119, then 68, then 34 out
            // of 255.
            fillPaint.color = (alpha shl 24) or (color and 0xFFFFFF)
            canvas.drawCircle(sunX, sunY, radius * 0.05f * scale, fillPaint)
        }
        fillPaint.color = if (isDay) Color.WHITE else 0xFFE8EEFF.toInt()
        canvas.drawCircle(sunX, sunY, radius * 0.05f, fillPaint)
        val timeStr = formatTime(now)
        drawText(canvas, timeStr, cx, horizonY - radius * 0.32f, measureTextSize(timeStr, boldTypeface, radius * 1.1f, radius * 0.34f, 1.0f),
            color, boldTypeface)
        val dateSize = 0.05f * h
        val labelY = horizonY + dateSize
        val labelSize = h * 0.035f
        // The end labels swap with the phase so that, during the night, the left end reads 6 PM.
        drawText(canvas, if (isDay) "6 AM" else "6 PM", left, labelY, labelSize, COLOR_GRAY, semiboldTypeface)
        drawText(canvas, if (isDay) "6 PM" else "6 AM", right, labelY, labelSize, COLOR_GRAY, semiboldTypeface)
        drawText(canvas, String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now), cx, h * 0.17f + horizonY, dateSize,
            COLOR_LIGHT_GRAY, semiboldTypeface)
    }

    /**
     * Thin large time in a four-stop gradient, with the English weekday and a Gregorian and Hijri
     * date line below.
     */
    private fun drawGradientTime(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val timeStr = formatTime(now)
        val typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)!!
        val size = measureTextSize(timeStr, typeface, w * 0.86f, h * 0.46f, 1.0f)
        textPaint.typeface = typeface
        textPaint.textSize = size
        // The gradient spans the measured text width, so the full colour range covers the digits
        // whatever their length.
        val halfWidth = textPaint.measureText(timeStr) / 2f
        val cx = w / 2f
        textPaint.shader = LinearGradient(cx - halfWidth, 0f, cx + halfWidth, 0f,
            intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        drawText(canvas, timeStr, cx, h * 0.38f, size, Color.WHITE, typeface)
        textPaint.shader = null
        val dayName = String.format(Locale.ENGLISH, "%1\$tA", now).uppercase(Locale.ENGLISH)
        // Year, month and day are all used here; month again indexes a 12-entry list with
        // hijriMonth - 1.
        val (hijriYear, hijriMonth, hijriDay) = MiscUtils.toIslamicDate(now)
        val dateLine = String.format(Locale.ENGLISH, "%1\$te %1\$tB %1\$tY", now) +
            "   \u00b7   " + hijriDay + " " + hijriMonthsEnglish[hijriMonth - 1] + " " + hijriYear
        drawText(canvas, dayName, cx, h * 0.76f, h * 0.06f, Color.WHITE, boldTypeface)
        val dateSize = h * 0.045f
        // Taking the minimum keeps the date at its nominal size when it fits, and shrinks it only
        // when it would exceed 90% of the width.
        drawText(canvas, dateLine, cx, h * 0.86f, minOf(dateSize, measureTextSize(dateLine, semiboldTypeface, w * 0.9f, dateSize, 1.0f)),
            COLOR_GRAY, semiboldTypeface)
    }

    /**
     * Three orbits (seconds, minutes, hours, outside in), each with a faint full circle, a
     * brighter trail arc and a haloed dot at the current fraction.
     */
    private fun drawOrbit(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val cx = w / 2f
        val cy = h / 2f
        val radius = minOf(w, h) * 0.44f
        val secFrac = secondFraction(now)
        val minFrac = (now.get(Calendar.MINUTE) + secFrac) / 60f
        val hourFrac = (now.get(Calendar.HOUR) + minFrac) / 12f
        val orbits = listOf(secFrac to COLOR_CYAN, minFrac to COLOR_PINK, hourFrac to COLOR_YELLOW)
        for ((i, orbit) in orbits.withIndex()) {
            val (fraction, color) = orbit
            // Orbit radii are 100%, 73% and 46% of the base radius.
            val orbitR = (1f - i * 0.27f) * radius
            strokePaint.strokeWidth = radius * 0.012f
            val rgb = color and 0xFFFFFF
            strokePaint.color = rgb or 0x30000000
            canvas.drawCircle(cx, cy, orbitR, strokePaint)
            strokePaint.strokeWidth = radius * 0.02f
            strokePaint.color = rgb or 0x66000000
            // The trail runs from the top clockwise to the dot, matching the dot position below.
            canvas.drawArc(RectF(cx - orbitR, cy - orbitR, cx + orbitR, cy + orbitR), -90f, fraction * 360f, false, strokePaint)
            // sin for x and -cos for y put fraction 0 at 12 o'clock and move clockwise, the same
            // convention as the arc's -90 degree start.
            val rad = Math.toRadians(fraction * 360.0)
            val px = sin(rad).toFloat() * orbitR + cx
            val py = cy - cos(rad).toFloat() * orbitR
            // Dots grow inward: 4.5%, 6.5% and 8.5% of the radius, each with a halo at 2.1 times
            // that size.
            val dotR = (i * 0.02f + 0.045f) * radius
            fillPaint.color = rgb or 0x40000000
            canvas.drawCircle(px, py, 2.1f * dotR, fillPaint)
            fillPaint.color = color
            canvas.drawCircle(px, py, dotR, fillPaint)
        }
        val timeStr = formatTime(now)
        val inner = radius * 0.46f
        drawText(canvas, timeStr, cx, cy - 0.08f * inner, measureTextSize(timeStr, boldTypeface, inner * 1.5f, inner * 0.5f, 1.0f),
            COLOR_TEXT, boldTypeface)
        val dow = (now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "").uppercase(Locale.ENGLISH)
        drawText(canvas, dow + " " + now.get(Calendar.DAY_OF_MONTH), cx, 0.42f * inner + cy, inner * 0.17f, COLOR_LIGHT_GRAY, semiboldTypeface)
    }

    // Each digit of hh mm ss as a column of four bits, lowest bit at the bottom.
    private fun drawBinary(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        // In 12-hour mode the hour is 1 to 12 so the first column shows a 1 or 0, never a 2.
        var hour = now.get(Calendar.HOUR_OF_DAY)
        if (!use24h) {
            hour %= 12
            if (hour == 0) hour = 12
        }
        val digits = intArrayOf(hour / 10, hour % 10, now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10,
            now.get(Calendar.SECOND) / 10, now.get(Calendar.SECOND) % 10)
        // The grid is 8 cells wide (six columns plus two gaps) and 5.2 high (four bit rows plus
        // the digit label), fitted to 86% by 72% of the view.
        val cell = minOf(w * 0.86f / 8f, 0.72f * h / 5.2f)
        val left = (w - 8f * cell) / 2f + cell / 2f
        val top = (h - 5.2f * cell) / 2f + cell / 2f
        val colors = intArrayOf(0xFFFF6B6B.toInt(), 0xFFFF6B6B.toInt(), 0xFF64D2FF.toInt(), 0xFF64D2FF.toInt(), COLOR_LIME, COLOR_LIME)
        for (col in 0 until 6) {
            // col / 2 + col inserts a one-cell gap after each pair: columns land at cells 0, 1, 3,
            // 4, 6 and 7.
            val x = (col / 2 + col) * cell + left
            for (bit in 0 until 4) {
                // Bit 0 goes in the bottom row and bit 3 in the top one.
                val y = (3 - bit) * cell + top
                // Example: digit 5 is 0101 in binary, so bits 0 and 2 light; unlit bits get a dark
                // dot and no glow.
                val on = ((digits[col] shr bit) and 1) == 1
                if (on) {
                    fillPaint.color = (colors[col] and 0xFFFFFF) or 0x40000000
                    canvas.drawCircle(x, y, cell * 0.46f, fillPaint)
                }
                fillPaint.color = if (on) colors[col] else 0xFF26262B.toInt()
                canvas.drawCircle(x, y, 0.33f * cell, fillPaint)
            }
            drawText(canvas, digits[col].toString(), x, 4.3f * cell + top, cell * 0.55f,
                if (col % 2 == 0) COLOR_GRAY else COLOR_TEXT, semiboldTypeface)
        }
    }

    /**
     * Seven-segment clock: four large digits with a blinking colon, small seconds digits, AM/PM in
     * 12-hour mode and a date line below.
     */
    private fun drawLed(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        var hour = now.get(Calendar.HOUR_OF_DAY)
        if (!use24h) {
            hour %= 12
            if (hour == 0) hour = 12
        }
        val digits = intArrayOf(hour / 10, hour % 10, now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10)
        // A digit is 1.8 times as tall as it is wide; its width is limited by a budget of 8.1
        // digit widths across 84% of the view, or by half the height.
        val digitW = minOf(0.84f * w / 8.1f, h * 0.5f / 1.8f)
        val digitH = digitW * 1.8f
        val gap = digitW * 0.45f
        val colonW = 0.25f * digitW
        val smallW = 0.5f * digitW
        // Starting x centres the row: four digits, four gaps, the colon and one more gap, then
        // 2.45 small widths for the seconds.
        var x = (w - (2.45f * smallW + (4f * gap + digitW * 4f + colonW + gap))) / 2f
        val top = 0.42f * h - digitH / 2f
        for (i in 0 until 4) {
            if (i == 0 && digits[0] == 0 && !use24h) {
                // leading zero of a 12-hour clock stays blank
                x += digitW + gap
            } else {
                drawSevenSegment(canvas, digits[i], x, top, digitW, digitH, ledColor)
                x += digitW + gap
                if (i == 1) {
                    // The colon is lit on even seconds and faint on odd ones, so it blinks once
                    // every two seconds.
                    fillPaint.color = if (now.get(Calendar.SECOND) % 2 == 0) ledColor else 0x30000000 or (ledColor and 0xFFFFFF)
                    val dotX = 0.08f * digitW + x
                    val dotR = 0.1f * digitW
                    canvas.drawCircle(dotX, 0.32f * digitH + top, dotR, fillPaint)
                    canvas.drawCircle(dotX, 0.68f * digitH + top, dotR, fillPaint)
                    x += colonW + gap
                }
            }
        }
        val second = now.get(Calendar.SECOND)
        val smallH = smallW * 1.8f
        // The small seconds digits are aligned to the bottom of the big ones.
        val smallTop = top + digitH - smallH
        drawSevenSegment(canvas, second / 10, x, smallTop, smallW, smallH, 0xFFFFB347.toInt())
        drawSevenSegment(canvas, second % 10, smallW * 1.45f + x, smallTop, smallW, smallH, 0xFFFFB347.toInt())
        if (!use24h) {
            val amPm = if (now.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            drawText(canvas, amPm, smallW * 1.2f + x, smallW * 0.4f + top, smallW * 0.55f, ledColor, boldTypeface)
        }
        // Two spaces follow the weekday so it stands apart from the day and month.
        val dateStr = String.format(Locale.ENGLISH, "%1\$ta  %1\$te %1\$tb", now).uppercase(Locale.ENGLISH)
        val dateSize = h * 0.07f
        drawText(canvas, dateStr, w / 2f, h * 0.82f, minOf(dateSize, measureTextSize(dateStr, condensedTypeface, 0.6f * w, dateSize, 1.0f)),
            (ledColor and 0xFFFFFF) or 0xB0000000.toInt(), condensedTypeface)
    }

    /**
     * Two gauge dials, minutes (large) and hours (small), placed side by side when wide and
     * stacked when tall, with a digital time box and the date.
     */
    private fun drawDashboard(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val secFrac = secondFraction(now)
        val minutes = now.get(Calendar.MINUTE) + secFrac
        val hours = minutes / 60f + now.get(Calendar.HOUR)
        val wide = w >= h * 1.2f
        // Destructuring a Triple picks centre and radius per orientation in one expression.
        val (minCx, minCy, minR) = if (wide) {
            Triple(0.36f * w, 0.52f * h, minOf(0.44f * h, w * 0.3f))
        } else {
            Triple(w / 2f, 0.33f * h, minOf(w * 0.42f, h * 0.28f))
        }
        val (hourCx, hourCy, hourR) = if (wide) {
            Triple(0.8f * w, h * 0.46f, minOf(h * 0.28f, w * 0.17f))
        } else {
            Triple(w / 2f, 0.74f * h, minOf(0.3f * w, h * 0.2f))
        }
        // Minutes range 0 to 60 with labels every 10; hours range 0 to 12 with labels every 2,
        // using the 12-hour Calendar.HOUR.
        drawProgressDial(canvas, minCx, minCy, minR, 60, 10, minutes, "MIN")
        drawProgressDial(canvas, hourCx, hourCy, hourR, 12, 2, hours, "HOUR")
        // Seconds are appended to the formatted time, so this box reads like 9:05:07 in 12-hour
        // mode.
        val timeStr = formatTime(now) + String.format(Locale.US, ":%02d", now.get(Calendar.SECOND))
        val boxW = minR * 0.9f
        val boxH = 0.22f * minR
        // The box sits below the minute dial centre, clear of the needle hub and the gauge label.
        val boxTop = 0.48f * minR + minCy
        val box = RectF(minCx - boxW / 2f, boxTop, minCx + boxW / 2f, boxTop + boxH)
        fillPaint.color = 0xFF15161A.toInt()
        val corner = boxH * 0.2f
        canvas.drawRoundRect(box, corner, corner, fillPaint)
        strokePaint.strokeWidth = boxH * 0.05f
        strokePaint.color = 0xFF3A3B42.toInt()
        canvas.drawRoundRect(box, corner, corner, strokePaint)
        drawText(canvas, timeStr, box.centerX(), box.centerY(), measureTextSize(timeStr, condensedTypeface, boxW * 0.86f, boxH * 0.66f, 1.0f),
            COLOR_TEXT, condensedTypeface)
        val dateStr = String.format(Locale.ENGLISH, "%1\$ta %1\$te %1\$tb", now).uppercase(Locale.ENGLISH)
        drawText(canvas, dateStr, hourCx, 0.75f * hourR + hourCy, hourR * 0.16f, COLOR_LIGHT_GRAY, semiboldTypeface)
    }

    /**
     * Three gradient bars showing how far through the day, the hour and the minute the current
     * time is, with percentages.
     */
    private fun drawProgressBars(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        val timeStr = formatTime(now)
        val timeH = 0.22f * h
        drawText(canvas, timeStr, w / 2f, timeH, measureTextSize(timeStr, boldTypeface, w * 0.6f, timeH, 1.0f), COLOR_TEXT, boldTypeface)
        val secFrac = secondFraction(now)
        // secFrac is the fraction of the minute, so the hour fraction counts seconds too: 10
        // minutes 30 seconds gives 10.5 / 60 = 0.175.
        val hourFrac = (now.get(Calendar.MINUTE) + secFrac) / 60f
        val dayFrac = (now.get(Calendar.HOUR_OF_DAY) + hourFrac) / 24f
        val bars = listOf(
            Triple("DAY", dayFrac, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())),
            Triple("HOUR", hourFrac, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())),
            Triple("MINUTE", secFrac, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt()))
        )
        val left = w * 0.1f
        val right = w * 0.9f
        val labelW = (right - left) * 0.16f
        val barH = minOf(0.07f * h, w * 0.05f)
        for ((i, bar) in bars.withIndex()) {
            val (label, fraction, colors) = bar
            // Bar centres sit at 50%, 65% and 80% of the height.
            val y = (i * 0.15f + 0.5f) * h
            drawText(canvas, label, left, y, barH * 0.55f, COLOR_GRAY, semiboldTypeface, align = Paint.Align.LEFT)
            val barLeft = left + labelW
            val barRight = right - labelW * 0.9f
            val half = barH / 2f
            val track = RectF(barLeft, y - half, barRight, y + half)
            fillPaint.color = 0xFF222228.toInt()
            canvas.drawRoundRect(track, half, half, fillPaint)
            // The clamp keeps the fill inside the track whatever fraction is passed in.
            val fillEnd = fraction.coerceIn(0f, 1f) * (barRight - barLeft) + barLeft
            // Very short fills are skipped; below this a rounded fill would be a smear inside the
            // track.
            if (fillEnd > 0.2f * barH + barLeft) {
                fillPaint.shader = LinearGradient(barLeft, 0f, barRight, 0f, colors, null, Shader.TileMode.CLAMP)
                // The fill is at least barH wide so both rounded ends form a full pill, and the
                // gradient spans the whole track so the colour at the end shows the progress.
                canvas.drawRoundRect(RectF(barLeft, track.top, maxOf(fillEnd, barLeft + barH), track.bottom), half, half, fillPaint)
                fillPaint.shader = null
            }
            // toInt truncates, so 99.9% shows as 99%.
            drawText(canvas, "${(100 * fraction).toInt()}%", right, y, barH * 0.6f, COLOR_TEXT, semiboldTypeface, align = Paint.Align.RIGHT)
        }
    }

    /**
     * Spreads total items round the hue circle starting at 200 degrees: i = 3 of 12 gives hue 290,
     * and i = 6 of 12 gives 380 % 360 = 20.
     */
    private fun hueColor(i: Int, total: Int, s: Float, v: Float): Int {
        val hue = ((i.toFloat() / total) * 360f + 200f) % 360f
        return Color.HSVToColor(floatArrayOf(hue, s, v))
    }

    /**
     * Gauge with a 240-degree scale from lower left to lower right, a green-to-red segmented ring,
     * labelled ticks and a needle for value out of total.
     */
    private fun drawProgressDial(canvas: Canvas, cx: Float, cy: Float, r: Float, total: Int, labelEvery: Int, value: Float, label: String) {
        // Canvas angles are clockwise from 3 o'clock, so 150 degrees is lower left and 150 + 240 =
        // 390 degrees is lower right, leaving the gap at the bottom.
        val start = 150f; val sweep = 240f

        // --- gradient ring of 48 segments (green -> red) ---
        strokePaint.strokeWidth = r * 0.05f; strokePaint.strokeCap = Paint.Cap.BUTT
        val arcRect = RectF(cx - r, cy - r, cx + r, cy + r)
        // Segments start every 5 degrees but are 5.6 degrees long, so they overlap slightly and
        // leave no seams; hue runs from 130 down to 0.
        val segments = 48
        for (i in 0 until segments) {
            val t = i.toFloat() / (segments - 1)
            strokePaint.color = Color.HSVToColor(floatArrayOf(130f * (1f - t), 0.85f, 0.95f))
            canvas.drawArc(arcRect, sweep * i / segments + start, 5.6f, false, strokePaint)
        }
        // The cap is set back to ROUND because strokePaint is shared and the ticks below, and the
        // other faces, expect round ends.
        strokePaint.strokeCap = Paint.Cap.ROUND

        // --- hairline ticks, every fifth one a labelled major ---
        val div = 5; val divs = total * div / labelEvery
        // divs is total * 5 / labelEvery: 60 * 5 / 10 = 30 and 12 * 5 / 2 = 30, so both gauges
        // have 31 ticks, every fifth one labelled.
        for (i in 0..divs) {
            val ang = Math.toRadians((i.toFloat() / divs * sweep + start).toDouble())
            val major = i % div == 0
            val r1 = r * (if (major) 0.78f else 0.85f); val r2 = r * 0.90f
            strokePaint.strokeWidth = r * (if (major) 0.025f else 0.012f)
            strokePaint.color = if (major) COLOR_TEXT else COLOR_GRAY
            canvas.drawLine(cx + cos(ang).toFloat() * r1, cy + sin(ang).toFloat() * r1,
                cx + cos(ang).toFloat() * r2, cy + sin(ang).toFloat() * r2, strokePaint)
            if (major) {
                // Tick i is labelled i / 5 * labelEvery, giving 0, 10 … 60 for minutes and 0, 2 …
                // 12 for hours.
                val lab = (i / div * labelEvery).toString()
                drawText(canvas, lab, cx + cos(ang).toFloat() * r * 0.64f, cy + sin(ang).toFloat() * r * 0.64f, r * 0.13f, COLOR_TEXT, semiboldTypeface)
            }
        }

        // --- category label + red indicator needle from the center ---
        drawText(canvas, label, cx, cy + r * 0.32f, r * 0.10f, COLOR_GRAY, semiboldTypeface)
        // The needle angle uses the same start and sweep as the ring, and the clamp pins
        // out-of-range values to the ends.
        val ang = Math.toRadians(((value / total).coerceIn(0f, 1f) * sweep + start).toDouble())
        strokePaint.color = COLOR_RED; strokePaint.strokeWidth = r * 0.03f
        canvas.drawLine(cx - cos(ang).toFloat() * r * 0.12f, cy - sin(ang).toFloat() * r * 0.12f,
            cx + cos(ang).toFloat() * r * 0.86f, cy + sin(ang).toFloat() * r * 0.86f, strokePaint)
        fillPaint.color = 0xFF2C2C30.toInt(); canvas.drawCircle(cx, cy, r * 0.09f, fillPaint)
        fillPaint.color = COLOR_RED; canvas.drawCircle(cx, cy, r * 0.04f, fillPaint)
    }

    /**
     * Radial line from r1 to r2 along a clock angle (0 at 12, clockwise), coloured through
     * applyGrayscale.
     */
    private fun drawTick(canvas: Canvas, cx: Float, cy: Float, angDeg: Double, r1: Float, r2: Float, stroke: Float, color: Int) {
        val rad = Math.toRadians(angDeg); val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        strokePaint.color = applyGrayscale(color)
        strokePaint.strokeWidth = stroke
        canvas.drawLine(cx + dx * r1, cy + dy * r1, cx + dx * r2, cy + dy * r2, strokePaint)
    }

    /**
     * Hour, minute and second hands for the dials inside drawDialWithDate and drawCalendarLayout,
     * all scaled from r.
     */
    private fun drawHands(canvas: Canvas, now: Calendar, cx: Float, cy: Float, r: Float, secondColor: Int) {
        val minu = now.get(Calendar.SECOND) / 60.0 + now.get(Calendar.MINUTE)
        // Calendar.HOUR is 0 to 11, so 30 degrees per hour plus the minute fraction gives the
        // angle: at 3:30 it is 105.
        val hr = (minu / 60.0 + now.get(Calendar.HOUR)) * 30
        val hw = r * 0.065f
        drawLineHand(canvas, cx, cy, hr, r * 0.52f, hw, 0xFFFF6B6B.toInt())
        drawLineHand(canvas, cx, cy, minu * 6, r * 0.86f, hw, 0xFF64D2FF.toInt())
        drawSecondHand(canvas, cx, cy, getSecondAngle(now), r * 0.95f, r * 0.013f, secondColor)
    }

    // Fraction of the current minute that has passed; includes milliseconds in smooth mode.
    private fun secondFraction(now: Calendar): Float =
        (now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f

    /**
     * Six degrees per second; in smooth mode milliseconds are included, so 15.5 seconds gives 93
     * degrees instead of 90.
     */
    private fun getSecondAngle(now: Calendar): Double =
        (now.get(Calendar.SECOND) + if (smooth) now.get(Calendar.MILLISECOND) / 1000.0 else 0.0) * 6.0

    // Distance from the centre to the edge of a box with half-sizes rx and ry along a clock angle.
    private fun radiusScale(angDeg: Double, rx: Float, ry: Float): Float {
        // Returns the distance along the ray until it meets the nearer of the box's sides: at 0
        // degrees this is ry, and at 45 degrees with rx = ry = r it is r / 0.707, about 1.414 r,
        // the corner.
        val rad = Math.toRadians(angDeg)
        return 1f / maxOf(abs(sin(rad)).toFloat() / rx, abs(cos(rad)).toFloat() / ry)
    }

    /**
     * Draws text at a point, centred vertically on its glyph bounds, with the given horizontal
     * alignment.
     */
    private fun drawText(canvas: Canvas, text: String, cx: Float, cy: Float, size: Float, color: Int, typeface: Typeface, scaleX: Float = 1.0f, align: Paint.Align = Paint.Align.CENTER) {
        textPaint.typeface = typeface
        textPaint.textSize = size
        textPaint.textScaleX = scaleX
        textPaint.color = applyGrayscale(color)
        textPaint.textAlign = align
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // Shifting by exactCenterY makes cy the visual centre of the ink, not the baseline, so
        // digits and capitals line up with shapes at the same cy.
        canvas.drawText(text, cx, cy - textBounds.exactCenterY(), textPaint)
        // Alignment goes back to LEFT so code that draws with textPaint directly sees the default.
        textPaint.textAlign = Paint.Align.LEFT
    }

    // Text size at which the text fits a max width AND height in px.
    private fun measureTextSize(text: String, typeface: Typeface, maxWidthPx: Float, maxHeightPx: Float, scaleX: Float): Float {
        // Measures once at 100 px and scales linearly, since text width and height grow in
        // proportion to text size.
        val refSize = 100f
        textPaint.typeface = typeface; textPaint.textSize = refSize; textPaint.textScaleX = scaleX
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        val tw = textPaint.measureText(text).coerceAtLeast(1f)
        val th = textBounds.height().toFloat().coerceAtLeast(1f)
        // Example: text 250 px wide and 70 px tall at size 100, fitted to 500 by 100, gives
        // min(200, 142.9) = 142.9; this leaves textPaint at size 100, so callers reset size before
        // drawing.
        return minOf(maxWidthPx * refSize / tw, maxHeightPx * refSize / th)
    }

    /**
     * Two flip cards for hours and minutes with a lighter top half and a split line, AM/PM in the
     * hour card and the date centred below.
     */
    private fun drawFlipCards(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        // The hour is taken from formatTime so it follows 12 or 24-hour mode, then padded: "9"
        // becomes "09".
        val hStr = formatTime(now).substringBefore(":").padStart(2, '0')
        val mStr = String.format(Locale.US, "%02d", now.get(Calendar.MINUTE))

        // Card dimensions
        val cardW = if (w >= h * 1.2f) minOf(w * 0.36f, h * 0.62f) else w * 0.42f
        // Cards are a little taller than wide; wide views cap the width by height so the cards
        // keep inside the view.
        val cardH = cardW * 1.12f
        val gap = cardW * 0.1f
        val topY = h * 0.44f - cardH / 2f
        val startX = (w - cardW * 2f - gap) / 2f

        val typeface = boldTypeface

        for ((i, text) in listOf(hStr, mStr).withIndex()) {
            val x = (cardW + gap) * i + startX
            val card = RectF(x, topY, x + cardW, topY + cardH)
            val corner = cardW * 0.08f
            fillPaint.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            canvas.drawRoundRect(card, corner, corner, fillPaint)

            // Lighter upper half
            fillPaint.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt()
            // Clipping to the top half and redrawing the same rounded rectangle lightens the upper
            // half while keeping its rounded corners.
            canvas.save(); canvas.clipRect(card.left, card.top, card.right, card.centerY())
            canvas.drawRoundRect(card, corner, corner, fillPaint)
            canvas.restore()

            // Sized on "88" rather than the real digits, so both cards and every minute use the
            // same font size.
            val fontSize = measureTextSize("88", typeface, cardW * 0.80f, cardH * 0.60f, 1.0f)
            drawText(canvas, text, card.centerX(), card.centerY(), fontSize, COLOR_TEXT, typeface)

            // Center horizontal split line
            fillPaint.color = Color.BLACK
            canvas.drawRect(card.left, card.centerY() - cardH * 0.008f, card.right, card.centerY() + cardH * 0.008f, fillPaint)
        }

        // AM/PM
        if (!use24h) {
            val isAm = now.get(Calendar.HOUR_OF_DAY) < 12
            val amPm = if (isAm) "AM" else "PM"
            val ampmSize = cardH * 0.07f
            drawText(canvas, amPm, startX + cardW * 0.12f, topY + cardH * 0.88f, ampmSize, COLOR_LIGHT_GRAY, typeface, align = Paint.Align.LEFT)
        }

        // Date at bottom
        val dateStr = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", now)
        val dSize = h * 0.06f
        val measuredDate = measureTextSize(dateStr, semiboldTypeface, w * 0.8f, dSize, 1.0f)
        // The date is centred vertically in the space between the bottom of the cards and the
        // bottom of the view.
        drawText(canvas, dateStr, w / 2f, (h - topY - cardH) * 0.5f + (topY + cardH), minOf(dSize, measuredDate), COLOR_GRAY, semiboldTypeface)
    }

    // Alarm-clock icon: ringed body, two hands, two feet and two bells on top.
    private fun drawHandHub(canvas: Canvas, cx: Float, topY: Float, size: Float, color: Int) {
        // All parts scale from size; topY is close to the centre of the ring body, which sits 4%
        // of size below it.
        val r = size * 0.36f
        fillPaint.color = applyGrayscale(color)
        canvas.drawCircle(cx, topY + size * 0.04f, r, fillPaint)
        fillPaint.color = Color.BLACK
        canvas.drawCircle(cx, topY + size * 0.04f, r * 0.74f, fillPaint)

        strokePaint.color = applyGrayscale(color)
        strokePaint.strokeWidth = size * 0.09f
        canvas.drawLine(cx, topY + size * 0.04f, cx, topY - r * 0.45f, strokePaint)
        canvas.drawLine(cx, topY + size * 0.04f, cx + r * 0.40f, topY + size * 0.04f, strokePaint)
        canvas.drawLine(cx - r * 0.65f, topY + r * 0.95f, cx - r * 0.90f, topY + r * 1.25f, strokePaint)
        canvas.drawLine(cx + r * 0.65f, topY + r * 0.95f, cx + r * 0.90f, topY + r * 1.25f, strokePaint)
        fillPaint.color = applyGrayscale(color)
        canvas.drawCircle(cx - r * 0.85f, topY - r * 0.85f, r * 0.32f, fillPaint)
        canvas.drawCircle(cx + r * 0.85f, topY - r * 0.85f, r * 0.32f, fillPaint)
    }

    // Alarm time as text; null when no alarm is pending.
    private fun getAlarmText(compact: Boolean): String? {
        val at = alarmAt
        // Comparing against the current time means an alarm that has already passed disappears
        // without alarmAt being cleared.
        if (at <= System.currentTimeMillis()) return null
        // The final timeInMillis assignment determines the calendar's time, so the calendar
        // reflects the alarm moment.
        val ac = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis(); timeInMillis = at }
        val t = formatTime(ac)
        return if (use24h) t else {
            // Compact form puts a space before AM/PM: an alarm at 07:30 gives "7:30 AM" when
            // compact and "7:30AM" otherwise.
            val sp = if (compact) " " else ""
            "$t$sp${if (ac.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"}"
        }
    }

    // One seven-segment digit; unlit segments are drawn faintly, lit ones with a glow.
    private fun drawSevenSegment(canvas: Canvas, digit: Int, x: Float, y: Float, w: Float, h: Float, color: Int) {
        // Segment thickness is 17% of the digit width; vertical segments stop one thickness short
        // of the corners and the middle so the ends do not collide.
        val thickness = 0.17f * w
        val midY = h / 2f + y
        val innerLeft = x + thickness
        val right = x + w
        val innerRight = right - thickness
        val bottom = y + h
        // Segment order is top, upper right, lower right, bottom, lower left, upper left, middle;
        // index seg is lit by bit 6 - seg of the pattern.
        val segments = arrayOf(
            floatArrayOf(innerLeft, y, innerRight, y),
            floatArrayOf(right, y + thickness, right, midY - thickness),
            floatArrayOf(right, midY + thickness, right, bottom - thickness),
            floatArrayOf(innerLeft, bottom, innerRight, bottom),
            floatArrayOf(x, midY + thickness, x, bottom - thickness),
            floatArrayOf(x, y + thickness, x, midY - thickness),
            floatArrayOf(innerLeft, midY, innerRight, midY)
        )
        // digit must be 0 to 9, since it indexes the ten-entry pattern table directly.
        val pattern = SEGMENT_PATTERNS[digit]
        for (seg in 0 until 7) {
            val line = segments[seg]
            // Shifting by 6 - seg reads bit 6 for the first segment and bit 0 for the last,
            // matching the order above.
            val on = ((pattern shr (6 - seg)) and 1) == 1
            if (on) {
                strokePaint.strokeWidth = 1.9f * thickness
                // Lit segments first get a wider, translucent stroke underneath as a glow.
                strokePaint.color = (color and 0xFFFFFF) or 0x38000000
                canvas.drawLine(line[0], line[1], line[2], line[3], strokePaint)
            }
            strokePaint.strokeWidth = thickness
            // Unlit segments are still drawn at alpha 0x1C, so the faint shape of an 8 always
            // shows.
            strokePaint.color = if (on) color else (color and 0xFFFFFF) or 0x1C000000
            canvas.drawLine(line[0], line[1], line[2], line[3], strokePaint)
        }
    }

    // ---------- Word Clock ----------
    private fun drawWordClock(canvas: Canvas, now: Calendar, w: Float, h: Float) {
        // Rounds to the nearest five minutes by adding 2 and flooring to a multiple of 5, wrapping
        // at midnight: 10:38 becomes 10:40 and 23:58 becomes 0:00.
        val tm = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2) / 5 * 5 % 1440
        val m = tm % 60; var hr = (tm / 60) % 12
        val nums = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE", "TEN", "ELEVEN")
        // Each row: text, highlighted (drawn larger), colour
        val rows = mutableListOf(Triple("IT IS", false, COLOR_DIM_GRAY))
        if (m != 0) {
            // Up to half past, the minutes count past the current hour; after that, 10:40 reads
            // "TWENTY TO ELEVEN".
            if (m <= 30) {
                rows += Triple(minuteWords[m / 5], true, 0xFF64D2FF.toInt()); rows += Triple("PAST", false, COLOR_DIM_GRAY)
            } else {
                rows += Triple(minuteWords[(60 - m) / 5], true, 0xFF64D2FF.toInt())
                rows += Triple("TO", false, COLOR_DIM_GRAY)
                // Going to the next hour wraps at 12: 11:40 gives 0, which nums shows as "TWELVE".
                hr = (hr + 1) % 12
            }
        }
        rows += Triple(nums[hr], true, COLOR_ORANGE)
        // O'CLOCK appears only when the rounded minute is zero, in which case the minute and
        // PAST/TO rows are skipped.
        if (m == 0) rows += Triple("O'CLOCK", false, COLOR_PINK)
        // Each row is fitted to 86% of the width and 20% (highlighted) or 12% (plain) of the
        // height.
        val sizes = rows.map { (text, hi, _) -> measureTextSize(text, boldTypeface, w * 0.86f, h * (if (hi) 0.20f else 0.12f), 1.0f) }
        val lineH = h * 0.03f
        var total = 0f
        // Each row takes 75% of its font size plus a fixed gap; the total is used to centre the
        // whole block vertically.
        for (s in sizes) total += s * 0.75f + lineH
        var y = (h - total) / 2f
        for ((i, row) in rows.withIndex()) {
            val s = sizes[i]
            // y + 0.375 s is the middle of the row's 0.75 s band, which drawText then centres on.
            drawText(canvas, row.first, w / 2f, y + s * 0.375f, s, row.third, boldTypeface)
            y += s * 0.75f + lineH
        }
        drawText(canvas, formatTime(now), w * 0.95f, h * 0.92f,
            h * 0.05f, COLOR_GRAY, semiboldTypeface, align = Paint.Align.RIGHT)
    }

    companion object {
        @Volatile @JvmField
        var animationDuration = 5000L

        // Seven-segment patterns for 0-9: bit 6 is the top segment, bit 0 the middle one.
        val SEGMENT_PATTERNS = intArrayOf(126, 48, 109, 121, 51, 91, 95, 112, 127, 123)

        /**
         * The list size sets how many designs exist: the design setter and the fling handler wrap
         * modulo its length.
         */
        val designNames = listOf("Analog bars", "Digital square", "Analog wide", "Big digits",
            "Analog numbers", "Analog square", "Calendar", "Colour digits", "Neon rings", "Flip cards", "Words",
            "Sun arc", "Gradient", "Orbit", "Binary", "LED", "Dashboard", "Progress")

        val COLOR_CYAN = 0xFF00E5FF.toInt()
        val COLOR_PINK = 0xFFFF2D95.toInt()
        val COLOR_LIME = 0xFFB4FF39.toInt()
        val COLOR_AMBER = 0xFFFFB020.toInt()
        val COLOR_NIGHT_BLUE = 0xFF7FA8FF.toInt()
        /**
         * Indexed by minutes / 5 for 5 to 30; index 0 is never read because the minute rows are
         * skipped when the minute is zero.
         */
        val minuteWords = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY", "TWENTY-FIVE", "HALF")
        /**
         * Indexed with hijriMonth - 1 in drawGradientTime, so its 12 entries match months 1 to 12.
         */
        val hijriMonthsEnglish = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula",
            "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
        val COLOR_GRAY = 0xFF8E8E93.toInt()
        val COLOR_DIM_GRAY = 0xFF6E6E73.toInt()
        /**
         * Colours are chosen by digit position modulo 4, so the first and third digits differ
         * while the second and fourth match.
         */
        val COLOUR_DIGIT_COLORS = intArrayOf(0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt())
        /**
         * Twelve entries, indexed with hijriMonth - 1 in drawMonthGrid's header.
         */
        val arabicHijriMonths = listOf("\u0645\u062d\u0631\u0645", "\u0635\u0641\u0631", "\u0631\u0628\u064a\u0639 \u0627",
            "\u0631\u0628\u064a\u0639 \u0662", "\u062c\u0645\u0627 \u0627", "\u062c\u0645\u0627 \u0662",
            "\u0631\u062c\u0628", "\u0634\u0639\u0628\u0627\u0646", "\u0631\u0645\u0636\u0627\u0646",
            "\u0634\u0648\u0627\u0644", "\u0630\u0648 \u0627\u0644\u0642\u0639\u062f\u0629",
            "\u0630\u0648 \u0627\u0644\u062d\u062c\u0629")
        val COLOR_TEXT = 0xFFEEECF5.toInt()
        val COLOR_LIGHT_GRAY = 0xFFC9C7D9.toInt()
        val COLOR_RED = 0xFFFF3B30.toInt()
        val COLOR_ORANGE = 0xFFFF9F0A.toInt()
        val COLOR_YELLOW = 0xFFFFD60A.toInt()
        val COLOR_INDIGO = 0xFF6E66FF.toInt()
    }
}
