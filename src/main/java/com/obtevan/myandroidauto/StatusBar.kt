package com.obtevan.myandroidauto

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import app.carlink.media.CarSession
import com.obtevan.myandroidauto.obd.ObdLink

/**
 * A small status strip: round Car and OBD indicators at the top-left and a "more" button at the
 * top-right. The action bar unfolds when "more" is tapped and folds back after [FOLD_MS] without
 * touches, where it reappears as a single "more" button.
 */
class StatusBar(
    private val root: FrameLayout,
    private val bar: View,
    private val onCar: () -> Unit,
    private val onObd: () -> Unit
) {
    private val context = root.context
    private val dp = context.resources.displayMetrics.density
    /**
     * Every round button calls touched() before its action, which also unfolds the bar if it is
     * hidden.
     */
    val car = round(R.drawable.ic_car, context.getString(R.string.status_car)) { onCar() }
    val obd = round(R.drawable.ic_gauge, context.getString(R.string.status_obd)) { onObd() }
    private val more = round(R.drawable.ic_more, context.getString(R.string.status_more)) { open() }
    private val row = LinearLayout(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The fold timer counts from construction until the first interaction.
     */
    private var touchedAt = SystemClock.elapsedRealtime()
    private var blinkOn = true

    private var carColour = Color.GRAY
    private var carBlink = false
    private var obdColour = Color.GRAY
    private var obdBlink = false

    private val tick = object : Runnable {
        override fun run() {
            blinkOn = !blinkOn
            paint()
            // Checked once per 500 ms tick, so the bar folds between FOLD_MS and FOLD_MS + 500 ms
            // after the last touch.
            if (bar.visibility == View.VISIBLE && SystemClock.elapsedRealtime() - touchedAt > FOLD_MS) fold()
            // Reposts forever until stop(), and toggles blinkOn every 500 ms, giving a one-second
            // blink period.
            handler.postDelayed(this, 500)
        }
    }

    init {
        (more.background as GradientDrawable).setColor(0xCC1A1F26.toInt()); more.visibility = View.GONE
        // The main strip: status circles only — the action bar is what unfolds on tap.
        row.orientation = LinearLayout.HORIZONTAL
        listOf(car, obd).forEachIndexed { i, v ->
            val lp = LinearLayout.LayoutParams(40.d(), 40.d())
            if (i > 0) lp.leftMargin = 8.d()
            row.addView(v, lp)
        }
        root.addView(row, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            setMargins(8.d(), 8.d(), 0, 0)
        })
        // The folded "more" sits top-right, clear of the status circles.
        root.addView(more, FrameLayout.LayoutParams(44.d(), 44.d(), Gravity.TOP or Gravity.END).apply {
            setMargins(0, 8.d(), 8.d(), 0)
        })
        // "more" starts GONE. It appears only after the first fold, and only outside HUD mode.
        handler.post(tick)
    }

    private fun round(icon: Int, label: String, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.GRAY) }
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(9.d(), 9.d(), 9.d(), 9.d())
        contentDescription = label
        setOnClickListener { touched(); click() }
    }

    /** Call on any interaction: resets the auto-fold timer and unfolds the bar if it is hidden. */
    fun touched() {
        touchedAt = SystemClock.elapsedRealtime()
        if (bar.visibility != View.VISIBLE) open()
    }

    private fun open() { touchedAt = SystemClock.elapsedRealtime(); bar.visibility = View.VISIBLE; more.visibility = View.GONE }

    /**
     * In HUD mode, folding leaves no visible button.
     */
    private fun fold() { bar.visibility = View.GONE; more.visibility = if (hud) View.GONE else View.VISIBLE }

    /** In HUD mode the status circles and the folded "more" button are hidden. */
    var hud = false
        set(value) {
            if (field == value) return
            field = value
            row.visibility = if (value) View.GONE else View.VISIBLE
            // While the bar is open, "more" stays GONE. The next fold applies the HUD state.
            if (bar.visibility != View.VISIBLE) more.visibility = if (value) View.GONE else View.VISIBLE
        }

    fun show(session: CarSession?) {
        // Car: no session = grey; car connected = green; otherwise blinking yellow.
        when {
            session == null -> { carColour = Color.GRAY; carBlink = false }
            session.isCarConnected -> { carColour = GREEN; carBlink = false }
            else -> { carColour = YELLOW; carBlink = true }
        }
        // OBD: "connected" = green, "not connected…" = red, any other status = blinking yellow;
        // link not running or no status = grey.
        val obdRunning = session?.obdPoller?.isActive() == true
        // Missing JSON or a missing "status" key both give an empty string, which shows as grey.
        val status = if (obdRunning) session?.obdState?.optString("status").orEmpty() else ""
        when {
            !obdRunning -> { obdColour = Color.GRAY; obdBlink = false }
            status.isEmpty() -> { obdColour = Color.GRAY; obdBlink = false }
            status == "connected" -> { obdColour = GREEN; obdBlink = false }
            // A prefix match, so any status starting with "not connected" shows red.
            status.startsWith("not connected") -> { obdColour = RED; obdBlink = false }
            else -> { obdColour = YELLOW; obdBlink = true }
        }
        paint()
    }

    private fun paint() {
        tint(car, carColour, carBlink); tint(obd, obdColour, obdBlink)
    }

    private fun tint(b: ImageButton, colour: Int, blink: Boolean) {
        (b.background as GradientDrawable).setColor(colour)
        // White icon on grey, black icon on the coloured states.
        b.imageTintList = ColorStateList.valueOf(if (colour == Color.GRAY) Color.WHITE else Color.BLACK)
        // Non-blinking states always stay fully opaque, whatever the blink phase.
        b.alpha = if (blink && !blinkOn) 0.3f else 1f
    }

    /**
     * Stops only the tick. The added views stay in root.
     */
    fun stop() { handler.removeCallbacks(tick) }

    /**
     * Truncates. At density 2.75, 40.d() gives 110 px.
     */
    private fun Int.d() = (this * dp).toInt()

    companion object {
        private const val GREEN = 0xFF00E676.toInt()
        private const val YELLOW = 0xFFFFD600.toInt()
        private const val RED = 0xFFFF5252.toInt()
        const val FOLD_MS = 3000L
    }
}
