/*
 * One item-click listener serves three lists, chosen by kind. Kind 0 forwards the tapped ListItem
 * to MusicActivity, kind 1 handles a row of the Bluetooth device picker, and any other value
 * toggles or opens a trip in TripsActivity. Each branch reads the tapped row back from its adapter
 * by position, so the adapter's order must match what is on screen.
 */
package app.ui

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.obtevan.myandroidauto.MusicActivity
import com.obtevan.myandroidauto.trips.TripDetailActivity
import com.obtevan.myandroidauto.trips.TripsActivity
import app.obd.BluetoothDevicePicker
import app.trips.TripsAdapter

internal class ItemClickHandler(
    private val kind: Int,
    private val target: Any) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (kind) {
            0 -> {
                val activity = target as MusicActivity
                val item = (activity.listView.adapter as app.ui.ItemAdapter).items[position] as ListItem
                activity.handleItemClick(item)
                return
            }
            1 -> {
                val picker = target as BluetoothDevicePicker
                val entry = picker.items[position]
                // The "turn-on" row asks for Bluetooth to be enabled and keeps the picker open
                // without saving a choice.
                if (entry.target == "turn-on") {
                    picker.requestEnableBluetooth()
                } else {
                    val activity = picker.activity
                    val deviceTarget = entry.target
                    val callback = picker.callback
                    picker.stopScan(false)
                    val device = entry.device
                    // Bonding starts only for unbonded "bt:" devices that are not marked
                    // autoConnect. Any exception from createBond is ignored, so the choice is
                    // still saved.
                    if (device != null && !entry.autoConnect && deviceTarget.startsWith("bt:") && device.bondState != BluetoothDevice.BOND_BONDED) try {
                        device.createBond()
                    } catch (e: Exception) {
                    }
                    val label = device?.let { it.name ?: it.address } ?: if (deviceTarget == "sim") "Simulator" else entry.label
                    // The choice is saved in the "obd" preferences. An empty target stores an
                    // empty label; otherwise the label is the device name, then its address, then
                    // "Simulator" for "sim", then the row label.
                    activity.getSharedPreferences("obd", 0).edit().putString("target", deviceTarget).putString("label", if (deviceTarget.isEmpty()) "" else label).apply()
                    picker.dialog?.dismiss()
                    callback.invoke()
                }
                return
            }
            else -> {
                val activity = target as TripsActivity
                val tripId = ((activity.tripList ?: throw UninitializedPropertyAccessException("list")).adapter as TripsAdapter).trips[position].id
                val selected = activity.selectedIds
                // A non-null selectedIds means selection mode is on, so a tap toggles the trip id
                // instead of opening its details.
                if (selected != null) {
                    if (!selected.remove(tripId)) selected.add(tripId)
                    activity.updateSelectionUi()
                } else {
                    activity.startActivity(Intent(activity, TripDetailActivity::class.java).putExtra("id", tripId))
                }
                return
            }
        }
    }
}
