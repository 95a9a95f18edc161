/*
 * Drives a device-choice dialog. showDialog checks permissions, registers a broadcast receiver,
 * builds the list, and starts scanning when Bluetooth is on. startScan runs classic discovery and
 * a BLE scan and arms scanTimeout. Reports from the scan callbacks come back through the
 * main-thread handler; onDeviceFound records them in devices and calls refreshList. refreshList
 * rebuilds items and the adapter's labels and does nothing until a dialog exists. stopScan ends
 * both scans and, when passed false, also unregisters the receiver.
 */
package app.obd;

import app.runnables.DispatchRunnable;

import app.ui.CarLinkBindingActivity;
import app.ui.ActionClickListener2;
import app.ui.DialogDismissListener;
import app.ui.ItemClickHandler;
import app.background.ReceiverForwarder;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Dialog listing paired Bluetooth devices and devices found by classic discovery and BLE scans,
 * followed by fixed Wi-Fi, simulator and "none" entries.
 */
public final class BluetoothDevicePicker {

    /**
     * Static, so it is shared by every picker in the process. Once set, later showDialog calls
     * build the dialog even if permissions are still missing.
     */
    public static boolean permissionRequested;
    /**
     * True from startScan until stopScan. refreshList shows the scanning title while this flag or
     * adapter discovery is active.
     */
    public boolean scanning;
    /**
     * Null until showDialog builds it; refreshList returns early while it is null.
     */
    public AlertDialog dialog;
    /**
     * Created in showDialog before refreshList first uses it. Its labels are in the same order as
     * items.
     */
    public ArrayAdapter adapter;
    /**
     * Guards unregisterReceiver so that stopScan(false) unregisters at most once per registration.
     */
    public boolean receiverRegistered;
    public final CarLinkBindingActivity activity;
    public final int requestCode;
    public final Function0 callback;
    /**
     * Null when the system service is not a BluetoothManager; every Bluetooth step checks for
     * this.
     */
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper: scan callbacks post onto it, and scanTimeout is scheduled on it.
     */
    public final Handler handler;

    // address -> entry for devices reported by the scans
    public final LinkedHashMap devices;
    /**
     * The entry list from the last refreshList, index-aligned with the adapter's labels. It starts
     * as an empty list.
     */
    public List<DeviceEntry> items;
    /**
     * The same instance is passed to startScan and stopScan, since the LE scanner identifies the
     * scan to stop by its callback.
     */
    public final ScanResultForwarder scanCallback;
    public final ReceiverForwarder discoveryReceiver;
    /**
     * Posted 12000 ms after each startScan. stopScan removes it first, so at most one is pending.
     */
    public final DispatchRunnable scanTimeout;

    /**
     * @param activity runtime-permission + BluetoothManager host
     * @param i request code handed to requestPermissions when the Bluetooth permissions are missing
     */
    public BluetoothDevicePicker(CarLinkBindingActivity activity, int i, Function0 callback) {
        this.activity = activity;
        this.requestCode = i;
        this.callback = callback;
        // If the service is missing or of another type, the instanceof check leaves
        // bluetoothAdapter null.
        Object systemService = activity.getSystemService("bluetooth");
        BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        this.handler = new Handler(Looper.getMainLooper());
        this.devices = new LinkedHashMap();
        this.items = CollectionsKt.emptyList();
        this.scanCallback = new ScanResultForwarder(this);
        new LeScanForwarder(this);
        this.discoveryReceiver = new ReceiverForwarder(3, this);
        this.scanTimeout = new DispatchRunnable(22, this);
    }

    /** The permissions that must be granted before we scan / enumerate paired devices. */
    public static String[] requiredPermissions() {
        // Below API 31, scanning needs fine location; from 31 on, the separate Bluetooth scan and
        // connect permissions are required.
        if (Build.VERSION.SDK_INT < 31) {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
        return new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    }

    /**
     * Stores a scan report under the device's address, replacing any earlier entry for it, then
     * refreshes the list.
     */
    public final void onDeviceFound(BluetoothDevice device, boolean isBle, String advertisedName) {
        String xList;
        BluetoothDevice btDevice;
        String name = device.getName();
        LinkedHashMap linkedHashMap = this.devices;
        // The device of an earlier entry for the same address supplies a fallback name when the
        // new report carries none.
        DeviceEntry deviceEntry = (DeviceEntry) linkedHashMap.get(device.getAddress());
        if (deviceEntry == null || (btDevice = deviceEntry.device) == null) {
            xList = null;
        }
        else {
            xList = btDevice.getName();
        }

        // first non-blank of: reported name, advertised name, cached name
        String found = null;
        for (Object candidate : CollectionsKt.listOfNotNull(new String[]{name, advertisedName, xList})) {
            if (!StringsKt.isBlank((String) candidate)) {
                found = (String) candidate;
                break;
            }
        }
        name = found;

        // A device with no usable name is neither stored nor listed.
        if (name == null) {
            return;
        }
        deviceEntry = (DeviceEntry) linkedHashMap.get(device.getAddress());
        // A BLE report keeps the ble: prefix only if the address is new or is already stored with
        // a ble: target. An address first recorded as bt: stays classic.
        boolean ble = isBle && (deviceEntry == null || StringsKt.startsWith(deviceEntry.target, "ble:", false));
        int labelRes = ble ? 2131362142 : 2131362143;
        CarLinkBindingActivity context = this.activity;
        String string = context.getString(labelRes);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        String address = device.getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
        String string2 = context.getString(2131362138, new Object[]{name, string});
        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
        String address2 = device.getAddress();
        // Mask 8 keeps the device, since 8&4 is 0. The target is built from the prefix and the
        // address, so a later report for the same address overwrites this entry.
        linkedHashMap.put(address, new DeviceEntry(string2, (ble ? "ble:" : "bt:") + address2, device, 8));
        refreshList();
    }

    /** Whether every permission from [requiredPermissions] is granted. */
    public final boolean hasPermissions() {
        String[] requiredPermissions = requiredPermissions();
        for (String str : requiredPermissions) {
            // The first permission that gives a non-zero result ends the check with false.
            if (ContextCompat.checkSelfPermission(this.activity, str) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Rebuilds the entries, the dialog title and the neutral button from the current state. */
    public final void refreshList() {
        // Stays empty when Bluetooth is not ready, or when getBondedDevices throws or returns
        // null.
        Set bonded = SetsKt.emptySet();
        AlertDialog alertDialog = this.dialog;
        if (alertDialog == null) {
            return;
        }
        ArrayList entries = new ArrayList();
        BluetoothAdapter bluetoothAdapter2 = this.bluetoothAdapter;
        // Ready means an adapter exists, it is enabled, and the permissions are granted.
        boolean bluetoothReady = bluetoothAdapter2 != null && bluetoothAdapter2.isEnabled() && hasPermissions();
        CarLinkBindingActivity context = this.activity;
        // The turn-on row appears only when an adapter exists and permissions are granted but the
        // adapter is off. Without an adapter or permissions, neither this row nor any device row
        // is shown.
        if (bluetoothAdapter2 != null && hasPermissions() && !bluetoothReady) {
            String string = context.getString(2131362139);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            entries.add(new DeviceEntry(string, "turn-on", null, 12));
        }
        if (bluetoothReady) {
            // An exception from getBondedDevices is swallowed, so the list is still built with the
            // scanned and fixed rows.
            try {
                Intrinsics.checkNotNull(bluetoothAdapter2);
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter2.getBondedDevices();
                if (bondedDevices != null) {
                    bonded = bondedDevices;
                }
            } catch (Exception unused) {
            }
            final DeviceNameComparator comparator = new DeviceNameComparator();
            // Paired devices come first, sorted by name. Type 2 gets a ble: target and any other
            // type gets bt:; a null name falls back to the address.
            for (BluetoothDevice next : (List<BluetoothDevice>) CollectionsKt.sortedWith(bonded, comparator)) {
                boolean ble = next.getType() == 2;
                String name = next.getName();
                if (name == null) {
                    name = next.getAddress();
                }
                String string = context.getString(2131362140, new Object[]{name});
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String target = (ble ? "ble:" : "bt:") + next.getAddress();
                // Paired rows are the only ones built with autoConnect true.
                entries.add(new DeviceEntry(string, target, next, true));
            }
            // scan results that are already listed as paired are skipped
            scanned:
            for (DeviceEntry entry : (Collection<DeviceEntry>) this.devices.values()) {
                // A scanned entry is dropped when its device's address equals any paired address.
                // Otherwise it is appended in map insertion order.
                if (!bonded.isEmpty()) {
                    Iterator iterator = bonded.iterator();
                    while (iterator.hasNext()) {
                        String address = ((BluetoothDevice) iterator.next()).getAddress();
                        BluetoothDevice entryDevice = entry.device;
                        if (Intrinsics.areEqual(address, entryDevice != null ? entryDevice.getAddress() : null)) {
                            continue scanned;
                        }
                    }
                }
                entries.add(entry);
            }
        }
        // Three fixed rows always end the list, even without Bluetooth: a tcp: target, sim, and an
        // empty target.
        String string2 = context.getString(2131362136);
        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
        entries.add(new DeviceEntry(string2, context.getSharedPreferences("obd", 0).getString("wifiTarget", "tcp:192.168.0.10:35000"), null, 12));
        String string3 = context.getString(2131362134);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        entries.add(new DeviceEntry(string3, "sim", null, 12));
        String string4 = context.getString(2131362132);
        Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
        entries.add(new DeviceEntry(string4, "", null, 12));
        this.items = entries;
        // The saved target is compared with each entry to mark the selected one.
        String s = ObdPrefs.getTarget(context);
        this.adapter.clear();
        ArrayAdapter arrayAdapter2 = this.adapter;
        ArrayList labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (DeviceEntry entry1 : (ArrayList<DeviceEntry>) entries) {
            String label = entry1.label;
            // An empty target is never ticked, so that row stays plain even when the saved target
            // is empty too.
            if (Intrinsics.areEqual(entry1.target, s) && entry1.target.length() > 0) {
                label = "\u2713  " + label;
            }
            labels.add(label);
        }
        arrayAdapter2.addAll(labels);
        boolean discovering;
        // A failure from isDiscovering counts as not discovering, as does a missing adapter.
        if (bluetoothAdapter2 != null) {
            try {
                discovering = bluetoothAdapter2.isDiscovering();
            } catch (Exception e) {
                discovering = false;
            }
        } else {
            discovering = false;
        }
        // The idle title is the same text the dialog is created with.
        alertDialog.setTitle(context.getString(!this.scanning && !discovering ? 2131362135 : 2131362133));
        TextView button = alertDialog.getButton(-3);
        if (button != null) {
            // When ready, the neutral button shows the text it was created with; otherwise it
            // shows a different one.
            button.setText(bluetoothReady ? 2131362156 : 2131362169);
        }
    }

    /** Build the picker dialog, register for discovery broadcasts and start a scan if Bluetooth is on. */
    public final void showDialog() {
        CarLinkBindingActivity context = this.activity;
        boolean granted = hasPermissions();
        // The first call without permissions only requests them and returns, so no dialog appears
        // on that call.
        if (!granted && !permissionRequested) {
            permissionRequested = true;
            context.requestPermissions(requiredPermissions(), this.requestCode);
            return;
        }
        // The adapter has to exist before refreshList below clears and refills it.
        this.adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, new ArrayList());

        ListView listView = new ListView(context);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickHandler(1, this));

        // Found devices, finished discovery and adapter state changes are all delivered to
        // discoveryReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            context.registerReceiver(this.discoveryReceiver, intentFilter, null, null, 2);
        } else if (sdk >= 26) {
            context.registerReceiver(this.discoveryReceiver, intentFilter, null, null, 2);
        } else {
            context.registerReceiver(this.discoveryReceiver, intentFilter, null, null);
        }

        // Set right after registering, so that a later stopScan(false) knows to unregister.
        this.receiverRegistered = true;

        // The neutral button gets a null listener here and a real one after show(). Pressing it
        // therefore runs that listener instead of dismissing the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(2131362135).setView(listView).setNeutralButton(2131362156, null)
                .setNegativeButton(android.R.string.cancel, null).setOnDismissListener(new DialogDismissListener(3, this)).show();
        this.dialog = alertDialog;
        if (alertDialog != null) {
            View button = alertDialog.getButton(-3);
            if (button != null) {
                button.setOnClickListener(new ActionClickListener2(5, this));
            }
        }
        // Paired and fixed rows are listed at once. A scan starts only if the adapter is already
        // on, and startScan also checks permissions.
        refreshList();
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            startScan();
        }
    }

    /** Start classic discovery and a BLE scan; [scanTimeout] runs after 12 s. */
    public final void startScan() {
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        // Does nothing without an enabled adapter or granted permissions.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !hasPermissions()) {
            return;
        }
        // Passing true stops any running scans and the pending timeout but keeps the receiver
        // registered, so repeated calls don't stack timeouts.
        this.stopScan(true);
        this.scanning = true;
        try {
            // Each scan's failure is ignored on its own, so one scan can run while the other fails
            // to start.
            bluetoothAdapter.startDiscovery();
        }
        catch (Exception ignore) {

        }
        try {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(
                    null,
                    new ScanSettings.Builder().setScanMode(2).build(),
                    scanCallback
                );
            }
        } catch (Exception ignore) {

        }
        handler.postDelayed(scanTimeout, 12000L);
        // Refreshes so the title switches to the scanning text.
        refreshList();
    }

    /**
     * With true, only the scans and the timeout are stopped; with false, the receiver is also
     * unregistered.
     */
    public final void stopScan(boolean isTimeout) {
        handler.removeCallbacks(scanTimeout);

        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null) {
            try {
                bluetoothAdapter.cancelDiscovery();
            } catch (Exception e) {

            }
        }
        if (bluetoothAdapter != null) {
            try {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } catch (Exception e) {

            }
        }
        // Cleared even if the cancel calls threw. The title then shows idle only if the adapter
        // also no longer reports discovery.
        this.scanning = false;

        if (!isTimeout ) {
            if (this.receiverRegistered) {
                try {
                    // Unregister failures are swallowed, and the flag is cleared anyway.
                    this.activity.unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {

                }
                receiverRegistered = false;
            }
        }
    }

    public final void requestEnableBluetooth() {
        Activity host = this.activity;
        try {
            // Asks the system to turn Bluetooth on. If that intent can't be started, it opens
            // Bluetooth settings instead; if that also fails, nothing happens.
            host.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            return;
        }
        catch (Exception ignore) {

        }
        try {
            host.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
        }
        catch (Exception ignore) {

        }
    }
}
