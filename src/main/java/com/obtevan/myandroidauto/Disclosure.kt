package com.obtevan.myandroidauto

import android.app.Activity
import android.app.AlertDialog

/**
 * One consistent "here's what this permission is for" dialog.
 */
object Disclosure {
    fun show(activity: Activity, title: Int, message: Int, go: () -> Unit) {
        // A dialog cannot be shown for a finishing activity, so nothing happens then, not even
        // go().
        if (activity.isFinishing) return
        try {
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.disclose_continue) { _, _ -> go() }
                .setNegativeButton(R.string.not_now, null)
                .show()
        } catch (_: Exception) {
            // Without a dialog, go on anyway.
            go()
        }
    }
}
