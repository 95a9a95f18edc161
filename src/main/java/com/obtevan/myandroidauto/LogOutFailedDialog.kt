/*
 * Shows a device-default alert dialog whose message puts the given error text into the
 * log-out-failed string, with an OK button that only closes it.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog

internal class LogOutFailedDialog(val activity: MainActivity) : (String) -> Unit {
    override fun invoke(err: String) {
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(activity.getString(R.string.account_log_out_failed, err))
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
