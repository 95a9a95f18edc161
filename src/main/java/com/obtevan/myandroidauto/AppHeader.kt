/*
 * Puts a header strip above whatever layout a screen has already set. attach lifts the content
 * root's first child out, stacks the inflated header and that child in a vertical column, and
 * reattaches the column, so it must run after setContentView. The header's PIN text follows the
 * "pin" entry in the "carsession" preferences through a change listener. The account chip is set
 * once from Account at attach time.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.account.LoginActivity

/** Top strip shared by the screens. Wraps the existing root so the screens don't each need editing;
 *  shows the device PIN and the account chip. */
object AppHeader {

    fun attach(activity: Activity, showAccount: Boolean = true) {
        try {
            val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
            // A header already present means attach already ran, and returning here keeps repeated
            // calls from nesting a second column.
            if (content.findViewById<View>(R.id.appHeader) != null) return
            val orig = content.getChildAt(0) ?: return
            content.removeView(orig)
            val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
                setBackgroundColor(activity.getColor(R.color.bg)) }
            LayoutInflater.from(activity).inflate(R.layout.app_header, col, true)
            // Zero height with weight 1 lets the screen's own layout take all the height left
            // below the header.
            col.addView(orig, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            content.addView(col, android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
            bindPin(activity)
            val chip = col.findViewById<TextView>(R.id.accountName)
            if (!showAccount) chip.visibility = View.GONE else bindAccount(activity, chip)
        } catch (e: Exception) { /* never let the header crash a screen */ }
    }

    // Shows the saved device PIN (hidden while empty) and live-updates it when it changes.
    fun bindPin(activity: Activity) {
        val pin = activity.findViewById<TextView>(R.id.headerPin) ?: return
        val prefs = activity.getSharedPreferences("carsession", Context.MODE_PRIVATE)
        fun show() {
            val p = prefs.getString("pin", "") ?: ""
            pin.text = activity.getString(R.string.header_pin, p)
            // An empty or absent PIN hides the view rather than showing the label with a blank
            // value.
            pin.visibility = if (p.isEmpty()) View.GONE else View.VISIBLE
        }
        // Only changes to the "pin" key redraw, and other writes to the same preferences file are
        // ignored.
        val l = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k == "pin") show() }
        pin.tag = l   // strong reference: SharedPreferences only holds listeners weakly
        prefs.registerOnSharedPreferenceChangeListener(l)
        show()
    }

    /** Account indicator: signed-in name (non-tappable) or a "Log in" button that opens LoginActivity. */
    private fun bindAccount(activity: Activity, chip: TextView) {
        if (Account.loggedIn(activity)) {
            chip.text = activity.getString(R.string.account_logged_in, Account.name(activity))
            chip.setOnClickListener(null)
        } else {
            chip.text = activity.getString(R.string.account_log_in)
            chip.setOnClickListener { activity.startActivity(android.content.Intent(activity, LoginActivity::class.java)) }
        }
    }
}
