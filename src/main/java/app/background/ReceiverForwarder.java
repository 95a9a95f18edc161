/*
 * Hands the classic Bluetooth broadcasts the device picker registers for (kind 3) on to it: a
 * found device is listed (as LE when the device says it is LE-only), the end of discovery
 * refreshes the list, and a change of the adapter's state refreshes it and scans again once the
 * adapter is on.
 */
package app.background;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.obd.BluetoothDevicePicker;

public final class ReceiverForwarder extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ReceiverForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.kind != 3) {
            return;
        }
        BluetoothDevicePicker picker = (BluetoothDevicePicker) this.target;
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                picker.onDeviceFound(device, device.getType() == BluetoothDevice.DEVICE_TYPE_LE, null);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            picker.refreshList();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            picker.refreshList();
            BluetoothAdapter adapter = picker.bluetoothAdapter;
            if (adapter != null && adapter.isEnabled()) {
                picker.startScan();
            }
        }
    }
}
