/*
 * Shows a dialog listing every entry of ObdParams.ALL, with the ids from ObdLink.monitorIds
 * already checked, and keeps a working list of chosen ids that is capped at 8. Each tap updates
 * that list. Only OK saves the list through ObdLink.setMonitorIds and then calls onDone, so Cancel
 * leaves the stored choice as it was.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast

import com.obtevan.myandroidauto.R

/**
 * "Choose which sensors to show" dialog — a plain AlertDialog listing every
 * parameter with a checkbox, so the user can pick up to 8.
 */
object ObdMonitorPicker {

    fun show(activity: Activity, onDone: () -> Unit) {
        val all = ObdParams.ALL
        val selected = ObdLink.monitorIds(activity).toMutableList()
        val labels = all.map { "${it.name} (${it.unit})" }.toTypedArray()
        // The entries line up by index with labels and all, so a row's position maps straight to
        // its param id.
        val checked = BooleanArray(all.size) { selected.contains(all[it].id) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(activity.getString(R.string.obd_monitor_title, 8))
            .setMultiChoiceItems(labels, checked) { dialog, which, isChecked ->
                val id = all[which].id
                if (isChecked) {
                    // With 8 ids already chosen, checking a ninth is undone on screen and in the
                    // array, and a toast states the limit.
                    if (selected.size >= 8) {
                        (dialog as AlertDialog).listView.setItemChecked(which, false)
                        checked[which] = false
                        Toast.makeText(activity, activity.getString(R.string.obd_monitor_max, 8),
                            Toast.LENGTH_SHORT).show()
                    } else if (!selected.contains(id)) {
                        selected.add(id)
                    }
                } else {
                    // Removing an id that is not in the list does nothing.
                    selected.remove(id)
                }
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObdLink.setMonitorIds(activity, selected)
                onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }
}
