/*
 * Handles the sign-in redirect from Dropbox by reading the code or error from its query
 * parameters. With no code, it shows the error text, or a generic failure message, and closes.
 * Otherwise it passes the code to Dropbox.finishLogin and, in the callback, shows either the error
 * or the signed-in account name before finishing.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.obtevan.myandroidauto.music.Dropbox

/**
 * Receives the Dropbox sign-in callback, finishes the code exchange itself and leaves.
 */
class DropboxAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.data
        // The readable error_description is preferred over the short error value.
        val error = data?.getQueryParameter("error_description") ?: data?.getQueryParameter("error")
        val code = data?.getQueryParameter("code")
        if (code == null) {
            // Dropbox called back with nothing to exchange.
            Toast.makeText(
                this,
                error ?: getString(R.string.dropbox_signin_failed),
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }

        val dropbox = Dropbox(applicationContext)
        Io.run { dropbox.finishLogin(code) }.onMain(this) { _: Unit?, err: Throwable? ->
            Toast.makeText(
                this,
                if (err != null) {
                    // An exception without a message falls back to the generic failure string.
                    err.message ?: getString(R.string.dropbox_signin_failed)
                } else {
                    // Uses the account name the Dropbox instance holds after finishLogin, or
                    // "Dropbox" when that name is null.
                    getString(R.string.dropbox_signed_in, dropbox.accountName ?: "Dropbox")
                },
                Toast.LENGTH_LONG,
            ).show()
            // Finishes on success and on failure alike, so this activity never stays open.
            finish()
        }
    }
}
