/*
 * Forwards BLE ScanCallback results to the picker. Each whole ScanResult is posted to the picker's
 * main-looper handler as a DeferredAction with code 24, and callbackType is ignored.
 */
package app.obd;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import kotlin.jvm.internal.Intrinsics;
import app.background.DeferredAction;

public final class ScanResultForwarder extends ScanCallback {
    public final BluetoothDevicePicker picker;

    public ScanResultForwarder(BluetoothDevicePicker bluetoothDevicePicker) {
        this.picker = bluetoothDevicePicker;
    }

    @Override
    public final void onScanFailed(int errorCode) {
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        Intrinsics.checkNotNullParameter(scanResult, "result");
        BluetoothDevicePicker bluetoothDevicePicker = this.picker;
        bluetoothDevicePicker.handler.post(new DeferredAction(bluetoothDevicePicker, scanResult, 24));
    }
}
