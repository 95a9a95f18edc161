/*
 * Holds one immutable row of the device picker: a display label, a non-null target string, an
 * optional device, and an autoConnect flag.
 */
package app.obd;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceEntry {
    public final boolean autoConnect;
    public final BluetoothDevice device;
    public final String label;
    public final String target;

    public DeviceEntry(String str, String str2, BluetoothDevice bluetoothDevice, int mask) {
        // Bit 4 of mask drops the device. Mask 12 gives 12&4 = 4, so the device is null; mask 8
        // gives 0, so it is kept. autoConnect is always false here.
        this(str, str2, (mask & 4) != 0 ? null : bluetoothDevice, false);
    }

    public DeviceEntry(String str, String str2, BluetoothDevice bluetoothDevice, boolean autoConnect) {
        Intrinsics.checkNotNullParameter(str2, "target");
        this.label = str;
        this.target = str2;
        this.device = bluetoothDevice;
        this.autoConnect = autoConnect;
    }
}
