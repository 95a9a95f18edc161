/*
 * Callback that ignores its JSON result and asks the activity to prompt for an email code, passing
 * the dialog and the three strings it was built with.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog

import org.json.JSONObject

internal class EditAccountEmailCode(
    val activity: MainActivity,
    val dialog: AlertDialog,
    val n: String,
    val e: String,
    val m: String
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        activity.askEmailCode(dialog, n, e, m)
    }
}
