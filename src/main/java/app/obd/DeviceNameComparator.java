/*
 * Orders BluetoothDevice objects by name, treating a null name as an empty string so that unnamed
 * devices can still be compared. The picker uses it to sort paired devices.
 */
package app.obd;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DeviceNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        String str;
        BluetoothDevice bluetoothDevice = (BluetoothDevice) obj;
        BluetoothDevice bluetoothDevice2 = (BluetoothDevice) obj2;
        String name = bluetoothDevice.getName();
        if (name == null) {
            name = "";
        }
        String name2 = bluetoothDevice2.getName();
        if (name2 != null) {
            str = name2;
        } else {
            str = "";
        }
        return ComparisonsKt.compareValues(name, str);
    }
}
