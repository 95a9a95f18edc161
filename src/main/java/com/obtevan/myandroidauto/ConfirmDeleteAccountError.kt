/*
 * Shows the given error string as a toast on the main activity.
 */
package com.obtevan.myandroidauto

internal class ConfirmDeleteAccountError(val activity: MainActivity) : (String) -> Unit {
    override fun invoke(err: String) {
        activity.toast(err)
    }
}
