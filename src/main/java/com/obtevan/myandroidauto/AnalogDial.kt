package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// A dial in one of several styles: a ring that fills with the value
// and turns red past the redline, with a big readout inside. Setting a
// new target makes the needle ease towards it rather than jump.
class AnalogDial(
    context: Context,
    id: String,
    private val label: String,
    private val unit: String,
    private val hud: Boolean,
) : View(context) {

    // Each style draws its own dashboard - a bold band, a needle on a
    // swept scale, LED segments or a big number. The vehicle's redline
    // and state colours apply to all of them.
    fun show(value: Double?, colour: Int, limit: Int, style: String = RING) {
        // An unknown style falls back to the ring.
        val dial = if (STYLES.any { it.first == style }) style else RING
        // Skip the redraw when nothing visible has changed.
        if (value == target && colour == this.colour && limit == this.limit && dial == this.style)
            return
        target = value
        this.colour = colour
        this.limit = limit
        this.style = dial
        invalidate()
    }

    // The vehicle's own redline when known, the gauge default otherwise.
    private val redFrom get() = if (limit > 0) limit else scale.redline
    /**
     * A limit at or above the top of the scale draws no red zone. So does a speed dial with no
     * limit, since its default redline is 0.
     */
    private val hasRed get() = redFrom in 1 until scale.max

    class Scale(
        val max: Int,      // top of the gauge
        val minor: Int,    // steps for the little ticks
        val major: Int,    // steps that get a number
        val sparse: Int,   // steps for the ring numbers
        val divide: Int,   // what the label counts in (rpm reads in k)
        val redline: Int,
    )

    // Speed reads to 160 with a tick every 10, the tach to 8000
    // labelled in thousands.
    private val scale = if (id == RPM)
        Scale(8000, 500, 1000, 2000, 1000, 6000)
    else
        Scale(160, 10, 20, 40, 1, 0)

    private var target: Double? = null
    // The eased value actually on screen - eases towards target so the
    // ring sweeps over instead of snapping.
    private var needle = 0f
    // Millisecond timestamp of the previous draw, used to ease on elapsed time.
    private var drawnAt = 0L
    private var colour = Color.WHITE
    private var limit = 0
    private var style = RING
    /**
     * Shared by ticks and arcs. Butt caps keep arcs ending exactly on their angles, and colour and
     * width are set before each use.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val heavy = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val rect = RectF()
    private val pointer = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing to draw before the view has a size.
        if (w <= 0 || h <= 0) return

        val now = android.os.SystemClock.uptimeMillis()
        // Ease the needle towards the target on elapsed time, so the sweep
        // takes about GLIDE_MS however often the dial is drawn.
        val dt = if (drawnAt == 0L) 0.10f
                 else ((now - drawnAt) / GLIDE_MS).coerceIn(0f, 1f)
        drawnAt = now
        // A missing reading eases to zero, and the needle never passes either end of the scale.
        val tgt = (target ?: 0.0).toFloat().coerceIn(0f, scale.max.toFloat())
        needle += (tgt - needle) * dt
        // Red follows the raw target, not the eased needle, so the ink turns red at once while the
        // needle is still on its way.
        val over = hasRed && (target ?: 0.0) >= redFrom
        val ink = when {
            target == null -> STALE
            over -> RED
            // White means no state colour, so the dial uses its accent instead.
            colour == Color.WHITE -> ACCENT
            else -> colour
        }

        val value = target
        // The tach rounds to tens, so 3456 reads 3460; speed rounds to a whole number.
        val label = if (value == null) "--"
            else "${if (scale.max > 1000) Math.round(value / 10) * 10 else Math.round(value)}"
        // Six percent of the shorter side, never under 10 dp.
        val labelSize = (min(w, h) * 0.06f).coerceAtLeast(resources.displayMetrics.density * 10f)
        val cap = this.label.uppercase(java.util.Locale.ROOT)
        when (style) {
            BLOCKS -> blocksDial(canvas, w, h, labelSize, cap, label, ink)
            NEEDLE -> needleDial(canvas, w, h, labelSize, cap, label, ink)
            GIANT -> giantDial(canvas, w, h, labelSize, cap, label, ink)
            else -> ringDial(canvas, w, h, labelSize, cap, label, ink)
        }

        // Keep easing until it lands, recomputing elapsed time next draw.
        if (kotlin.math.abs(tgt - needle) > scale.max / 3000f) {
            postInvalidateOnAnimation()
        } else {
            needle = tgt
            drawnAt = 0L
        }
    }

    // Bold ring: a heavy band around a huge readout.
    private fun ringDial(canvas: Canvas, w: Float, h: Float, labelSize: Float, cap: String, label: String, ink: Int) {
        val cx = w / 2

        // The arc runs from 150deg through the top to 390deg - a 240deg sweep.
        val start = 150f
        val sweep = 240f
        // The height must fit the caption band plus 1.74 radii of ring and readout; the free space
        // is split evenly above and below.
        val radius = min(w * 0.47f, (h - labelSize * 1.5f) / 1.74f)
        val space = labelSize * 1.45f
        val free = h - space - radius * 1.74f
        val top = free / 2
        val cy = top + space + radius
        val stroke = radius * 0.17f

        // The text paint is shared and left changed by every readout, so the caption sets it
        // afresh.
        text.typeface = Typeface.DEFAULT_BOLD
        text.textSize = labelSize
        text.color = Color.WHITE
        canvas.drawText(cap, cx, top + labelSize, text)

        // The ring: track, redline zone, and the fill up to the value.
        arc(canvas, cx, cy, radius - stroke / 2, start, start + sweep, TRACK, stroke)
        if (hasRed) arc(canvas, cx, cy, radius - stroke / 2, angle(redFrom.toFloat()), start + sweep, RED_TRACK, stroke)
        fillTo(canvas, cx, cy, radius - stroke / 2, stroke, ink)

        // Scale numbers, small inside the ring.
        for (i in 0..scale.max step scale.sparse) {
            val a = angle(i.toFloat())
            // Integer division by the label divisor, so 6000 on the tach prints 6.
            val text = "${i / scale.divide}"
            val tx = x(cx, radius * 0.70f, a)
            val ty = y(cy, radius * 0.70f, a) + radius * 0.05f
            words(canvas, text, tx, ty, radius * 0.13f, if (hasRed && i >= redFrom) RED else Color.WHITE)
        }

        // The figure and its unit inside the ring.
        val boss = radius * 0.66f
        figure(canvas, label, cx, cy + radius * 0.22f, boss, radius * 1.02f, ink)
        words(canvas, unit, cx, cy + boss, radius * 0.17f, Color.WHITE)
    }

    // Sport needle: a painted scale with major and minor ticks, the red
    // sector, and a pointer that sweeps across it.
    private fun needleDial(canvas: Canvas, w: Float, h: Float, labelSize: Float, cap: String, label: String, ink: Int) {
        val cx = w / 2

        // The same 150deg to 390deg sweep as the ring.
        val start = 150f
        val sweep = 240f
        val radius = min(w * 0.48f, (h - labelSize * 1.5f) / 1.74f)
        val space = labelSize * 1.45f
        val free = h - space - radius * 1.74f
        val top = free / 2
        val cy = top + space + radius

        text.typeface = Typeface.DEFAULT_BOLD
        text.textSize = labelSize
        text.color = Color.WHITE
        canvas.drawText(cap, cx, top + labelSize, text)

        // Red sector along the outer edge.
        if (hasRed) arc(canvas, cx, cy, radius * 0.97f, angle(redFrom.toFloat()), start + sweep, RED, radius * 0.06f)

        for (i in 0..scale.max step scale.minor) {
            val a = angle(i.toFloat())
            // On the tach ticks fall every 500 and numbers every 1000; on speed ticks fall every
            // 10 with numbers every 20.
            val major = i % scale.major == 0
            val tint = if (hasRed && i >= redFrom) RED else Color.WHITE
            val outer = radius * if (major) 0.79f else 0.86f
            line.color = tint
            line.strokeWidth = radius * if (major) 0.040f else 0.018f
            canvas.drawLine(x(cx, radius * 0.93f, a), y(cy, radius * 0.93f, a), x(cx, outer, a), y(cy, outer, a), line)
            if (major) {
                val text = "${i / scale.divide}"
                words(canvas, text, x(cx, radius * 0.64f, a), y(cy, radius * 0.64f, a) + radius * 0.055f, radius * 0.155f, tint)
            }
        }

        // The pointer: a thin swept needle with a short tail past the hub.
        val a = angle(needle)
        // Triangle pointer: the tip is at 0.86 radius and the base sits behind the hub on a
        // negative radius, widened either side along the perpendicular.
        val perp = Math.toRadians(a + 90.0)
        val thickness = radius * 0.035f
        val px = cos(perp).toFloat() * thickness
        val py = sin(perp).toFloat() * thickness
        val tailX = x(cx, -radius * 0.10f, a)
        val tailY = y(cy, -radius * 0.10f, a)
        pointer.reset()
        pointer.moveTo(x(cx, radius * 0.86f, a), y(cy, radius * 0.86f, a))
        pointer.lineTo(tailX + px, tailY + py)
        pointer.lineTo(tailX - px, tailY - py)
        pointer.close()
        fill.color = ink
        canvas.drawPath(pointer, fill)
        fill.color = Color.WHITE
        canvas.drawCircle(cx, cy, radius * 0.07f, fill)

        val boss = radius * 0.40f
        figure(canvas, label, cx, cy + radius * 0.54f, boss, radius * 0.72f, ink)
        words(canvas, unit, cx, cy + radius * 0.71f, radius * 0.14f, Color.WHITE)
    }

    // LED blocks: the scale as a ring of discrete segments, filling
    // around to the value.
    private fun blocksDial(canvas: Canvas, w: Float, h: Float, labelSize: Float, cap: String, label: String, ink: Int) {
        val cx = w / 2
        val start = 150f
        val segments = 32
        val radius = min(w * 0.47f, (h - labelSize * 1.5f) / 1.74f)
        val top = (h - labelSize * 1.45f - radius * 1.74f) / 2
        val cy = top + labelSize * 1.45f + radius
        val stroke = radius * 0.2f

        text.typeface = Typeface.DEFAULT_BOLD
        text.textSize = labelSize
        text.color = Color.WHITE
        canvas.drawText(cap, cx, top + labelSize, text)

        for (i in 0 until segments) {
            // Each of the 32 segments spans 7.5deg less a 0.9deg gap at both ends. It lights when
            // its midpoint value is at or below the needle; on the tach the first midpoint is 125.
            val a = start + i * (240f / segments)
            val at = scale.max * (i + 0.5f) / segments
            val zone = hasRed && at >= redFrom
            val tint = if (at <= needle) { if (zone) RED else ink } else { if (zone) RED_TRACK else TRACK }
            arc(canvas, cx, cy, radius - stroke / 2, a + 0.9f, a + 240f / segments - 0.9f, tint, stroke)
        }

        for (i in 0..scale.max step scale.sparse) {
            val a = angle(i.toFloat())
            val text = "${i / scale.divide}"
            val tx = x(cx, radius * 0.67f, a)
            val ty = y(cy, radius * 0.67f, a) + radius * 0.045f
            words(canvas, text, tx, ty, radius * 0.12f, if (hasRed && i >= redFrom) RED else Color.WHITE)
        }

        figure(canvas, label, cx, cy + radius * 0.21f, radius * 0.62f, radius * 0.96f, ink)
        words(canvas, unit, cx, cy + radius * 0.64f, radius * 0.17f, Color.WHITE)
    }

    // Giant number: type carries the display. A flat arc strip fills above
    // the figure; everything else recedes so the value is read in a glance.
    private fun giantDial(canvas: Canvas, w: Float, h: Float, labelSize: Float, cap: String, label: String, ink: Int) {
        val cx = w / 2
        val start = 180f
        val sweep = 180f
        // Fit the band, the bold figure, and a margin into the view.
        val band = min(w * 0.46f, (h - labelSize * 1.5f) / 1.56f)
        val top = ((h - labelSize * 1.5f) - band * 1.56f) / 2
        val cy = top + labelSize * 1.5f + band
        val stroke = band * 0.15f

        text.typeface = Typeface.DEFAULT_BOLD
        text.textSize = labelSize
        text.color = Color.WHITE
        canvas.drawText(cap, cx, top + labelSize, text)

        arc(canvas, cx, cy, band - stroke / 2, start, start + sweep, TRACK, stroke)
        // The giant strip is a half circle from 180deg to 360deg, so every angle is computed on
        // that sweep.
        if (hasRed) arc(canvas, cx, cy, band - stroke / 2, angle(redFrom.toFloat(), start, sweep), start + sweep, RED_TRACK, stroke)
        fillTo(canvas, cx, cy, band - stroke / 2, stroke, ink, start, sweep)

        // Short ticks at each numbered step along the strip.
        for (i in 0..scale.max step scale.sparse) {
            val a = angle(i.toFloat(), start, sweep)
            line.color = if (hasRed && i >= redFrom) RED else Color.WHITE
            line.strokeWidth = band * 0.022f
            canvas.drawLine(x(cx, band * 0.83f, a), y(cy, band * 0.83f, a), x(cx, band * 0.77f, a), y(cy, band * 0.77f, a), line)
        }

        figure(canvas, label, cx, cy + band * 0.2f, band * 0.84f, band * 1.3f, ink)
        // 0 and the limit sit in the strip's lower corners; the unit goes
        // underneath, clear of the band.
        words(canvas, "0", cx - (band - stroke / 2), cy + band * 0.17f, band * 0.14f, Color.WHITE)
        // The right corner shows the top of the scale in label units, 8 on the tach and 160 for
        // speed, in red when a red zone exists.
        words(canvas, "${scale.max / scale.divide}", cx + (band - stroke / 2) - band * 0.02f, cy + band * 0.17f,
            band * 0.14f, if (hasRed) RED else Color.WHITE)
        words(canvas, unit, cx, cy + band * 0.52f, band * 0.2f, Color.WHITE)
    }

    // Fill the swept part of the ring up to the needle, in the tint until it
    // crosses the redline, then red.
    private fun fillTo(canvas: Canvas, cx: Float, cy: Float, r: Float, stroke: Float, ink: Int,
                      start: Float = 150f, sweep: Float = 240f) {
        // Without a red zone the split sits at the end of the sweep, so the whole fill takes the
        // ink. Past the redline the rest is drawn red.
        val a = angle(needle, start, sweep)
        val red = if (hasRed) angle(redFrom.toFloat(), start, sweep) else start + sweep
        arc(canvas, cx, cy, r, start, min(a, red), ink, stroke)
        if (a > red) arc(canvas, cx, cy, r, red, a, RED, stroke)
    }

    /**
     * Maps a value onto the sweep, clamped to the scale: 4000 rpm lands at 150 + 120 = 270deg,
     * straight up on the canvas.
     */
    private fun angle(value: Float, start: Float = 150f, sweep: Float = 240f) =
        start + sweep * (value.coerceIn(0f, scale.max.toFloat()) / scale.max)

    private fun x(cx: Float, r: Float, deg: Float) = cx + r * cos(Math.toRadians(deg.toDouble())).toFloat()
    private fun y(cy: Float, r: Float, deg: Float) = cy + r * sin(Math.toRadians(deg.toDouble())).toFloat()

    private fun arc(canvas: Canvas, cx: Float, cy: Float, r: Float, start: Float, end: Float, colour: Int, stroke: Float) {
        // An empty or reversed span draws nothing, as with the needle at zero.
        if (end <= start) return
        rect.set(cx - r, cy - r, cx + r, cy + r)
        line.color = colour
        line.strokeWidth = stroke
        canvas.drawArc(rect, start, end - start, false, line)
    }

    private fun words(canvas: Canvas, value: String, x: Float, y: Float, size: Float, ink: Int, face: Typeface = Typeface.DEFAULT_BOLD) {
        text.typeface = face
        text.textSize = size
        text.color = ink
        canvas.drawText(value, x, y, text)
    }

    // A readout that has to stay inside a given width: measure it at the
    // size wanted, and shrink to fit if it would run over.
    private fun figure(canvas: Canvas, value: String, x: Float, y: Float, size: Float, width: Float, ink: Int) {
        text.typeface = heavy
        text.textSize = size
        // The size and face must be set before measuring, since the shared paint still holds the
        // previous call's values.
        val need = text.measureText(value)
        // Shrinks in proportion: a figure needing 300 px in 200 px is drawn at two thirds of the
        // size.
        val s = if (need > width) size * width / need else size
        words(canvas, value, x, y, s, ink, heavy)
    }

    companion object {
        private const val ACCENT = 0xFF00E5A0.toInt()
        private const val RED = 0xFFFF3B3B.toInt()
        private const val RED_TRACK = 0xFF5C1414.toInt()
        private const val TRACK = 0xFF242424.toInt()

        // The readout style picker: how the dial is drawn.
        const val RING = "ring"
        const val NEEDLE = "needle"
        const val BLOCKS = "blocks"
        const val GIANT = "giant"
        val STYLES = listOf(RING to "Bold Ring", NEEDLE to "Sport Needle",
            BLOCKS to "LED Blocks", GIANT to "Giant Number")

        // The needle's sweep: 150deg through the top to 390deg.
        private const val START = 150f
        private const val SWEEP = 240f
        private const val ARCH_START = 180f
        private const val ARCH_SWEEP = 180f

        // Milliseconds for the needle to glide to a new reading instead of
        // snapping to it.
        private const val GLIDE_MS = 300f
        // LED block count to draw around the ring.
        private const val BLOCK_COUNT = 32
        // Colour for a missing reading.
        private const val STALE = 0xFF6B7280.toInt()
        // True only for the streams that have a dial.
        fun isDial(id: String) = id == SPEED || id == RPM

        const val SPEED = "SPDA"
        const val RPM = "RPMA"
    }
}
