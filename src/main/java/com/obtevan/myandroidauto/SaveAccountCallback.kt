/*
 * Handles an account save response by storing the returned user JSON, then running the done
 * callback, closing the edit dialog, refreshing the account view and showing a saved toast.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog

import com.obtevan.myandroidauto.account.Account

import org.json.JSONObject

internal class SaveAccountCallback(
    val account: Account,
    val activity: MainActivity,
    val done: () -> Unit,
    val edit: AlertDialog
) : (JSONObject?) -> Unit {
    override fun invoke(obj: JSONObject?) {
        // A null response throws here, so none of the later steps run.
        account.saveUser(activity, obj!!)
        done()
        edit.dismiss()
        activity.showAccount()
        activity.toast(activity.getString(R.string.account_saved))
    }
}
