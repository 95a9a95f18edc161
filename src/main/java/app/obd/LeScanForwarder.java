/*
 * Adapts the legacy BluetoothAdapter LE scan callback to the picker. Each reported device is
 * posted to the picker's main-looper handler as a DeferredAction with code 23, so the picker's
 * state is only touched on the main thread. rssi and scanRecord are not passed on.
 */
package app.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;
import app.background.DeferredAction;

public final class LeScanForwarder implements BluetoothAdapter.LeScanCallback {
    public final BluetoothDevicePicker picker;

    public LeScanForwarder(BluetoothDevicePicker bluetoothDevicePicker) {
        this.picker = bluetoothDevicePicker;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        BluetoothDevicePicker bluetoothDevicePicker = this.picker;
        Intrinsics.checkNotNullParameter(bluetoothDevicePicker, "this$0");
        bluetoothDevicePicker.handler.post(new DeferredAction(bluetoothDevicePicker, bluetoothDevice, 23));
    }
}
