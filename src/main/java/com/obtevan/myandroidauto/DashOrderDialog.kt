/*
 * Builds and shows a dialog that lists the drive-screen widgets in their saved order, each row
 * with up and down arrows. The order comes from AsyncScheduler.loadTiles and is held in the local
 * names list. Every move or reset replaces names, saves it with AsyncScheduler.saveList and calls
 * paint, which rebuilds every row from scratch. Because each row's click handlers capture that
 * row's index, rebuilding after each change keeps those indices in line with the current list.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.carlink.media.CarSession
import app.media.AsyncScheduler

/**
 * The dialog where users arrange the widgets of their drive screen.
 */
object DashOrderDialog {
    fun show(activity: Activity) {
        val dm = activity.resources.displayMetrics
        val d = dm.density

        var names: List<String> = AsyncScheduler.loadTiles(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        /** One on-screen widget name. */
        fun label(cardId: String): String = activity.getString(
            when (cardId) {
                "map" -> R.string.dash_card_map
                "audio" -> R.string.dash_card_audio
                "obd" -> R.string.dash_card_obd
                "photos" -> R.string.dash_card_photos
                else -> R.string.dash_card_clock
            },
        )

        // Disabled arrows stay in the layout but fade to 25% alpha, so the rows keep the same
        // width.
        fun arrow(icon: Int, desc: Int, enabled: Boolean, action: () -> Unit) =
            ImageButton(activity).apply {
                setImageResource(icon)
                background = null
                contentDescription = activity.getString(desc)   // TalkBack reads it
                isEnabled = enabled
                alpha = if (enabled) 1f else 0.25f
                setOnClickListener { action() }
            }

        // Clears and re-adds all rows, so the captured index i always matches the list the row was
        // built from.
        fun paint() {
            list.removeAllViews()
            names.forEachIndexed { i, id ->
                list.addView(
                    LinearLayout(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            TextView(activity).apply {
                                text = "${i + 1}.  " + label(id)
                                textSize = 18f
                            },
                            LinearLayout.LayoutParams(0, -2, 1f),
                        )
                        // Square 52dp tap targets for both arrows.
                        val s = (52 * d).toInt()
                        addView(
                            arrow(android.R.drawable.arrow_up_float, R.string.dash_order_up, i > 0) {
                                // Works on a copy and then swaps it in; with [a, b, c] and i = 2,
                                // removeAt(2) returns c and add(1, c) gives [a, c, b].
                                names = names.toMutableList().also { it.add(i - 1, it.removeAt(i)) }
                                AsyncScheduler.saveList(activity, names)
                                paint()
                            },
                            LinearLayout.LayoutParams(s, s),
                        )
                        addView(
                            arrow(android.R.drawable.arrow_down_float, R.string.dash_order_down, i < names.size - 1) {
                                names = names.toMutableList().also { it.add(i + 1, it.removeAt(i)) }
                                AsyncScheduler.saveList(activity, names)
                                paint()
                            },
                            LinearLayout.LayoutParams(s, s),
                        )
                    },
                )
            }
        }
        // Fills the list once before the dialog is built, so it opens with rows already in place.
        paint()

        val dlg = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.dash_order_title)
            .setMessage(R.string.dash_order_hint)
            .setView(list.apply { setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), 0) })
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.dash_order_reset, null)
            .show()
        // The listener is attached after show() and replaces the builder's null handler, so
        // pressing reset repaints the list while the dialog stays open.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Restores the default order from CarSession.tileIds and saves it straight away.
            names = CarSession.tileIds
            AsyncScheduler.saveList(activity, names)
            paint()
        }
    }
}
