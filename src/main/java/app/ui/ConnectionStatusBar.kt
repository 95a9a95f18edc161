/*
 * Builds an overlay in the given FrameLayout: two round action buttons in a row at the top-left,
 * and a toggle button at the top-right. updateStatus derives a colour and a lost flag for each
 * button from a car session, stores them in the fields and has applyBtnColor paint them. show()
 * reveals statusBar and hides the toggle, and the runnables built here receive this instance and
 * run on the main-thread handler.
 */
package app.ui

import android.content.Context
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
import app.runnables.DispatchRunnable
import app.tasks.ExpandRunnable
import com.obtevan.myandroidauto.R

class ConnectionStatusBar(
    container: FrameLayout,
    // Bar that show() makes visible again, hiding the toggle button.
    val statusBar: LinearLayout,
    val onOpenOBDSettings: () -> Unit,
    val onOpenVehicleSettings: () -> Unit
) {
    // Lost flag of the first button: true while a car session exists but is not connected
    var carDisconnected: Boolean = false

    val ctx: Context = container.context
    /**
     * Display density; dp sizes below are multiplied by it, e.g. 40 dp at density 2.75 gives a
     * 110-pixel button.
     */
    val d: Float = ctx.resources.displayMetrics.density

    /**
     * Bound to the main looper, so posted runnables run on the UI thread, where the views may be
     * touched.
     */
    val handler = Handler(Looper.getMainLooper())

    // Set whenever the bar is shown
    var lastActivityTime: Long = SystemClock.elapsedRealtime()

    // When false, buttons in a lost state are drawn at reduced alpha
    var brightPhase: Boolean = true

    // In HUD mode the status buttons and the collapsed toggle stay hidden (set by ObdActivity)
    var hudMode: Boolean = false

    val firstActionButton = makeBtn(2131099690, ctx.getString(R.string.cd_settings)) { onOpenOBDSettings() }
    val secondActionButton   = makeBtn(2131099708, ctx.getString(R.string.leading_dash_speedometer)) { onOpenVehicleSettings() }

    // Toggle button at the top-right, hidden at first
    val toggleButton = makeBtn(R.drawable.ic_dashboard, ctx.getString(R.string.open_dash_mode)) { show() }.apply {
        (background as GradientDrawable).setColor(0xCC1A1F26.toInt())
        visibility = View.GONE
    }

    // Colour and lost flag of each button:
    //   carColor / carDisconnected -> first button
    //   obdColor / obdLost       -> second button
    var carColor: Int      = Color.GRAY
    /**
     * Set to true only for an active OBD link whose status is neither "connected" nor starts with
     * "not connected".
     */
    var obdLost: Boolean = false
    var obdColor: Int      = Color.GRAY

    // LinearLayout for two status buttons
    val buttonRow = LinearLayout(ctx)

    init {
        // Both buttons are 40 dp squares with an 8 dp gap, and the row sits 8 dp in from the
        // container's top-left corner.
        val btnSize = (40 * d).toInt()
        buttonRow.orientation = LinearLayout.HORIZONTAL
        buttonRow.addView(firstActionButton, LinearLayout.LayoutParams(btnSize, btnSize))
        val rowMargin = (8 * d).toInt()
        buttonRow.addView(secondActionButton, LinearLayout.LayoutParams(btnSize, btnSize).also { it.leftMargin = rowMargin })

        container.addView(buttonRow, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP
        ).apply { setMargins(rowMargin, rowMargin, 0, 0) })

        // trigger button at top-right
        container.addView(toggleButton, FrameLayout.LayoutParams(
            (44 * d).toInt(), (44 * d).toInt(), Gravity.END or Gravity.TOP
        ).apply { setMargins(0, rowMargin, rowMargin, 0) })

        // Posting defers the first run until construction is over, when hideRunnable, declared
        // below this block, has been initialised.
        handler.post(DispatchRunnable(10, this))
    }

    val hideRunnable = ExpandRunnable(5, this)

    fun show() {
        lastActivityTime = SystemClock.elapsedRealtime()
        // The time is stamped on every call, visible or not; only a hidden bar changes visibility,
        // and the toggle is hidden in the same step.
        if (statusBar.visibility != View.VISIBLE) { lastActivityTime = SystemClock.elapsedRealtime(); statusBar.visibility = View.VISIBLE; toggleButton.visibility = View.GONE }
    }

    // Round status button with a gray background
    fun makeBtn(iconRes: Int, desc: String, onClick: () -> Unit): ImageButton =
        ImageButton(ctx).apply {
            setImageResource(iconRes)
            // Each button gets its own GradientDrawable, which applyBtnColor and the toggle's
            // setup cast and recolour, so any other background would make those casts fail.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.GRAY) }
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding((9f*d).toInt(), (9f*d).toInt(), (9f*d).toInt(), (9f*d).toInt())
            contentDescription = desc
            setOnClickListener { onClick() }
        }

    // Recolours the phone and OBD buttons from the car session and its OBD link state.
    fun updateStatus(car: CarSession?) {
        // 1. phone
        if (car == null) {
            // With no session the button is gray and not lost; a connected session gets the
            // connected colour, and an unconnected one another colour with the lost flag set.
            carColor = Color.GRAY
            carDisconnected = false
        } else if (car.isCarConnected()) {
            carColor = 0xFF00E676.toInt()
            carDisconnected = false
        } else {
            carColor = 0xFFFFD600.toInt()
            carDisconnected = true
        }
        val obd = car?.obdPoller
        // Empty unless the link is active; a missing obdState or status also gives an empty
        // string, which leads to gray below.
        val obdStatus = if (obd != null && obd.isActive()) car?.obdState?.optString("status")?.ifEmpty { "" } ?: "" else ""

        // Only show status colours while the OBD link is active
        if (obd != null && obd.isActive()) {
            if (obdStatus.isNotEmpty()) {
                // "connected" must match exactly but "not connected" only as a prefix, so "not
                // connected: timeout" takes the second branch and "connecting" falls to the last.
                when {
                    obdStatus == "connected" -> {
                        obdColor = 0xFF00E676.toInt()
                        obdLost = false
                    }
                    obdStatus.startsWith("not connected") -> {
                        obdColor = 0xFFFF5252.toInt()
                        obdLost = false
                    }
                    // Any other status
                    else -> {
                        obdColor = 0xFFFFD600.toInt()
                        obdLost = true
                    }
                }
            } else {
                obdColor = Color.GRAY
                obdLost = false
            }
        } else {
            obdColor = Color.GRAY
            obdLost = false
        }

        applyBtnColor(firstActionButton, carColor, carDisconnected)
        applyBtnColor(secondActionButton, obdColor, obdLost)
    }

    // Shared color application with dim floor for LOST states
    fun applyBtnColor(btn: ImageButton, baseColor: Int, isLost: Boolean) {
        (btn.background as GradientDrawable).setColor(baseColor)
        // Gray backgrounds get a white icon and all others a black one; the comparison is exact,
        // so only Color.GRAY itself counts.
        val iconCol = if (baseColor == Color.GRAY) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        btn.imageTintList = android.content.res.ColorStateList.valueOf(iconCol)
        // A lost button painted while brightPhase is false gets alpha 0.3; every other case
        // restores full opacity.
        btn.alpha = if (isLost && !brightPhase) 0.3f else 1.0f
    }

}
