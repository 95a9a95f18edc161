/*
 * Shows a dialog for choosing the OBD link from paired and discovered Bluetooth devices,
 * registered units, Wi-Fi, simulator, off and tools, and stores the choice. show() either asks for
 * permissions once or builds the list, registers a receiver for classic discovery and radio state,
 * and starts scanning. Results from the LE callback, the legacy callback and the receiver all go
 * through add() into found. add() then calls refresh(), which rebuilds rows and the adapter text
 * together. Choosing a row goes through pick(), which stops scanning, may start bonding, saves the
 * target via ObdLink and calls onChosen. Dismissing the dialog stops scans and unregisters the
 * receiver.
 */
package com.obtevan.myandroidauto.obd

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.R

/**
 * Picks the OBD link: paired and scanned Bluetooth devices, registered units,
 * Wi-Fi, simulator, off and tools. The choice is persisted through [ObdLink].
 */
class ObdAdapterPicker(private val activity: Activity,
                       private val requestCode: Int,
                       private val onChosen: () -> Unit) {

    /**
     * Null when the service is not a BluetoothManager or has no adapter; every use checks for
     * that.
     */
    private val bt = (activity.getSystemService(Context.BLUETOOTH_SERVICE)
        as? BluetoothManager)?.adapter
    /**
     * Main-looper handler: scan callbacks post here, so found, rows and the adapter are changed on
     * the UI thread; it also schedules stopLe.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept index-aligned with the adapter's items, so a click at position i maps to rows[i].
     */
    private var rows: List<Row> = emptyList()
    /**
     * Keyed by device address, so a device reported again replaces its row while keeping its
     * first-discovery position.
     */
    private val found = LinkedHashMap<String, Row>()
    private var dialog: AlertDialog? = null
    private var scanning = false
    private var receiverOn = false
    private var legacyLe = false   // set while the deprecated LE scan is running

    /**
     * target is the route string: "bt:" or "ble:" plus an address, "sim", the empty string for
     * off, or TURN_ON.
     */
    private class Row(val label: String, val target: String,
                      val device: BluetoothDevice? = null, val paired: Boolean = false)

    companion object {
        private const val TURN_ON = "turn-on"
        /**
         * Lives in the companion, so it is shared by every picker for the life of the process.
         */
        private var asked = false
    }

    // --- Entry ---

    fun show() {
        // Once asked is set, a later call without permissions opens the list anyway, which then
        // lacks both Bluetooth rows and the turn-on row.
        if (!hasPermissions() && !asked) {
            // Permissions are requested once; afterwards the picker opens without them.
            asked = true
            activity.requestPermissions(permissions(), requestCode)
            return
        }
        // A fresh adapter on each show(); refresh() must not run before this assignment.
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(activity).apply {
            adapter = this@ObdAdapterPicker.adapter
            setOnItemClickListener { _, _, i, _ -> pick(rows[i]) }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // Discovery results and radio state changes arrive as broadcasts.
        ContextCompat.registerReceiver(activity, classicReceiver, filter,
            ContextCompat.RECEIVER_EXPORTED)
        // Recorded so stopScan() unregisters only a receiver that is registered.
        receiverOn = true

        dialog = AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_adapter_title)
            .setView(list)
            .setNeutralButton(R.string.obd_scan, null)   // overridden to not auto-dismiss
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { stopScan() }
            .show()
        // getButton only works after show(); replacing the listener here stops the neutral button
        // from closing the dialog.
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            when {
                !hasPermissions() -> activity.requestPermissions(permissions(), requestCode)
                bt?.isEnabled == true -> startScan()
                else -> turnOnBluetooth()
            }
        }
        refresh()
        // startScan() checks the permissions itself, so this needs only the radio check.
        if (bt != null && bt.isEnabled) startScan()
    }

    // --- Device list ---

    private fun refresh() {
        // Returns early until show() has created the dialog.
        val dlg = dialog ?: return
        val out = mutableListOf<Row>()
        // Bluetooth counts as usable only with both the radio on and the permissions granted.
        val btOn = bt?.isEnabled == true && hasPermissions()

        // With the radio off, one entry offers to turn Bluetooth on.
        if (bt != null && hasPermissions() && !btOn)
            out += Row(activity.getString(R.string.obd_bt_off), TURN_ON)
        if (btOn) {
            // Any exception here gives an empty set, so the rest of the list is still built.
            val bonded = try { bt!!.bondedDevices ?: emptySet<BluetoothDevice>() }
                         catch (_: Exception) { emptySet<BluetoothDevice>() }
            for (d in bonded.sortedBy { it.name ?: "" }) {      // paired: one click, done
                // Only pure-LE devices get "ble:"; classic and dual-mode devices get "bt:".
                val ble = d.type == BluetoothDevice.DEVICE_TYPE_LE
                out += Row(activity.getString(R.string.obd_bt_paired, d.name ?: d.address),
                    (if (ble) "ble:" else "bt:") + d.address, d, paired = true)
            }
            // Matched by address: a scanned device that is also paired appears once, as its paired
            // row.
            for (r in found.values) if (bonded.none { it.address == r.device?.address })
                out += r                                        // scanned devices not already paired
        }
        // Registered OBD units.
        for ((label, route) in UnitObd.rows(activity)) out += Row(label, route)
        out += Row(activity.getString(R.string.obd_adapter_wifi),
            activity.getSharedPreferences("obd", 0).getString("wifiTarget", null) ?: "tcp:192.168.0.10:35000")
        out += Row(activity.getString(R.string.obd_adapter_sim), "sim")
        out += Row(activity.getString(R.string.obd_adapter_off), "")
        // Tools come after the run modes.
        for ((label, route) in UnitObd.tools(activity)) out += Row(label, route)
        rows = out

        // Requiring a non-empty current target keeps the Off row, whose target is empty, from ever
        // being ticked.
        val current = ObdLink.target(activity)
        val ad = adapter
        ad.clear()
        ad.addAll(out.map {
            if (it.target == current && current.isNotEmpty()) "✓  ${it.label}" else it.label
        })
        // "Scanning…" covers both the LE scan and classic discovery, which can
        // outlive it.
        val discovering = try { bt?.isDiscovering == true } catch (_: Exception) { false }
        dlg.setTitle(activity.getString(
            if (scanning || discovering) R.string.obd_adapter_scanning
            else R.string.obd_adapter_title))
        // The neutral button reads "scan" when Bluetooth is usable and "turn on" otherwise,
        // matching its click handler.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setText(
            if (btOn) R.string.obd_scan else R.string.obd_turn_on)
    }

    /**
     * The name is the first non-blank of the device name, the advertised name, or the name on the
     * row already stored for this address.
     */
    private fun add(d: BluetoothDevice, ble: Boolean, advertised: String? = null) {
        // Devices without a name are skipped; a later advertisement may supply one.
        val name = listOfNotNull(d.name, advertised, found[d.address]?.device?.name)
            .firstOrNull { it.isNotBlank() } ?: return
        // An address already stored as "bt:" stays classic. For a new address the lookup gives
        // null, null != false is true, so an LE result yields "ble:".
        val isLe = ble && (found[d.address]?.target?.startsWith("ble:") != false)
        val kind = activity.getString(if (isLe) R.string.obd_kind_ble
                                      else R.string.obd_kind_classic)
        found[d.address] = Row(activity.getString(R.string.obd_bt_found, name, kind),
            (if (isLe) "ble:" else "bt:") + d.address, d)
        // Each discovery rebuilds the whole list.
        refresh()
    }

    // --- Scanning ---

    private fun startScan() {
        if (bt == null || !bt.isEnabled || !hasPermissions()) return
        // Also removes any pending stopLe, so a restarted scan gets its own full timeout.
        stopScan(keepReceiver = true)      // a fresh scan keeps the receiver registered
        scanning = true
        // Each start is wrapped on its own, so a failure of one leaves the other running.
        try { bt.startDiscovery() } catch (_: Exception) {}
        try { bt.bluetoothLeScanner?.startScan(null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            leCallback) } catch (_: Exception) {}
        // The LE scan runs for 12 seconds; classic discovery ends on its own.
        handler.postDelayed(stopLe, 12_000)
        refresh()
    }

    // Ends the LE scan after its time is up; classic discovery runs on.
    private val stopLe = Runnable {
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        stopLegacy()
        // The title still shows "Scanning…" while isDiscovering is true.
        scanning = false
        refresh()
    }

    /**
     * Called from startScan, pick and the dismiss listener. Every step tolerates repeated calls,
     * because failures are caught and unregistering is guarded by receiverOn.
     */
    private fun stopScan(keepReceiver: Boolean = false) {
        handler.removeCallbacks(stopLe)
        try { bt?.cancelDiscovery() } catch (_: Exception) {}
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        stopLegacy()
        scanning = false
        if (!keepReceiver && receiverOn) {
            try { activity.unregisterReceiver(classicReceiver) } catch (_: Exception) {}
            receiverOn = false
        }
    }

    private fun turnOnBluetooth() {
        // The system asks for consent; otherwise fall back to the Bluetooth settings.
        try { activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        catch (_: Exception) {
            try { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
            catch (_: Exception) { }
        }
    }

    private fun pick(row: Row) {
        // The turn-on row leaves the dialog open so the list can refresh when the radio comes on.
        if (row.target == TURN_ON) { turnOnBluetooth(); return }
        // Unit rows are handled by UnitObd, which may close the picker itself.
        if (UnitObd.pick(activity, row.target, { stopScan(); dialog?.dismiss() }, onChosen))
            return
        stopScan()
        val device = row.device
        // Bonding starts only for unpaired classic rows; LE rows and paired devices are saved as
        // they are.
        if (device != null && !row.paired && row.target.startsWith("bt:")
            && device.bondState != BluetoothDevice.BOND_BONDED) {
            try { device.createBond() } catch (_: Exception) {}   // starts pairing
        }
        // Fallback order: device name, then address, then "Simulator" for the sim row, then the
        // row label; a Wi-Fi row, for example, saves its label.
        val name = device?.name ?: device?.address
            ?: if (row.target == "sim") "Simulator" else row.label
        // The Off row saves an empty name along with its empty target.
        ObdLink.setTarget(activity, row.target, if (row.target.isEmpty()) "" else name)
        dialog?.dismiss()
        // Runs only after the choice is saved and the dialog is closed.
        onChosen()
    }

    private val leCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Posted so add() runs through the handler on the main looper, like every other change
            // to found.
            handler.post { add(result.device, true,
                result.scanRecord?.deviceName) }
        }
    }

    private fun stopLegacy() {
        if (!legacyLe) return
        UnitObd.legacyScan(bt, legacyCallback, false)
        legacyLe = false
    }

    // Callback for the deprecated pre-Lollipop LE scan.
    @Suppress("DEPRECATION")
    private val legacyCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        handler.post { add(device, true) }
    }

    private val classicReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND ->
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        ?.let { add(it, it.type == BluetoothDevice.DEVICE_TYPE_LE) }
                // Refreshes so the title drops "Scanning…" once discovery is done.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> refresh()
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    refresh();   // radio came back on while we wait — scan it
                    // This broadcast also fires while the radio turns off; startScan() then
                    // returns at its isEnabled check.
                    if (bt?.isEnabled == true) startScan()
                }
            }
        }
    }

    // --- Permissions ---

    private fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * On Android 12 and later, scanning and connecting need these runtime permissions;
             * older releases need fine location for discovery.
             */
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission for this Android version is granted.
     */
    fun hasPermissions(): Boolean = permissions().all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }
}
