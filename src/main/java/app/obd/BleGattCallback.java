/*
 * Drives the GATT side of a BleConnection. After connecting, it requests a larger MTU, discovers
 * services, picks a write and a notify characteristic, and turns on notifications. It then
 * releases servicesLatch to signal that setup has finished or failed. Incoming notification bytes
 * are copied into the connection's responseBuffer. Each write confirmation releases writeLatch so
 * ObdStream can send its next chunk. A disconnect closes the buffer and records an error unless
 * one is already set.
 */
package app.obd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Triple;

public final class BleGattCallback extends BluetoothGattCallback {
    public final BleConnection connection;

    public BleGattCallback(BleConnection bleConnection) {
        this.connection = bleConnection;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value;
        // From API 33 on, data arrives through the three-argument overload below, so this form
        // only acts on lower versions. The array is copied so the buffered bytes do not share the
        // characteristic's own value array.
        if (Build.VERSION.SDK_INT < 33 && (value = characteristic.getValue()) != null) {
            this.connection.responseBuffer.feed(Arrays.copyOf(value, value.length));
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Counted down whatever the status, so even a failed write ends ObdStream's wait for that
        // chunk.
        this.connection.writeLatch.countDown();
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // State 0 is STATE_DISCONNECTED. Keeps any earlier, more specific error, marks the buffer
        // closed, and releases servicesLatch so a thread waiting for setup is not left blocked.
        if (newState == 0) {
            BleConnection bleConnection = this.connection;
            String error = bleConnection.connectionError;
            bleConnection.connectionError = error == null ? "Bluetooth LE adapter disconnected" : error;
            this.connection.responseBuffer.closed = true;
            this.connection.servicesLatch.countDown();
            return;
        }
        // Only STATE_CONNECTED (2) goes on; all other states are ignored.
        if (newState != 2) {
            return;
        }
        // Service discovery starts from onMtuChanged unless the MTU request could not be sent
        if (!gatt.requestMtu(185)) {
            gatt.discoverServices();
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Writing the descriptor is the last step of setup, so the latch is released whatever the
        // write status.
        this.connection.servicesLatch.countDown();
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BleConnection bleConnection = this.connection;
        // The ATT header takes 3 bytes, so 185 gives 182. A default MTU of 23, or anything lower,
        // gives the floor of 20. The status is not checked, so discovery goes ahead even if
        // negotiation failed.
        bleConnection.mtu = Math.max(20, mtu - 3);
        gatt.discoverServices();
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Pair channel = null;
        // Known layouts are tried in list order. Each gives a service, a write and a notify UUID,
        // and the first service that has both characteristics wins.
        Iterator iterator = BleConnection.knownServices.iterator();
        while (iterator.hasNext()) {
            Triple knownService = (Triple) iterator.next();
            UUID serviceUuid = (UUID) knownService.getFirst();
            UUID writeUuid = (UUID) knownService.getSecond();
            UUID notifyUuid = (UUID) knownService.getThird();
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                continue;
            }
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(writeUuid);
            if (writeCharacteristic == null) {
                continue;
            }
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(notifyUuid);
            if (notifyCharacteristic != null) {
                channel = new Pair(writeCharacteristic, notifyCharacteristic);
                break;
            }
        }
        if (channel == null) {
            // No known layout: take the first service with a writable and a notifying characteristic
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic writeCharacteristic = null;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Mask 12 matches PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE.
                    if ((characteristic.getProperties() & 12) != 0) {
                        writeCharacteristic = characteristic;
                        break;
                    }
                }
                if (writeCharacteristic == null) {
                    continue;
                }
                BluetoothGattCharacteristic notifyCharacteristic = null;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Mask 48 matches PROPERTY_NOTIFY or PROPERTY_INDICATE. The same
                    // characteristic can end up as both the write and the notify side.
                    if ((characteristic.getProperties() & 48) != 0) {
                        notifyCharacteristic = characteristic;
                        break;
                    }
                }
                if (notifyCharacteristic == null) {
                    continue;
                }
                channel = new Pair(writeCharacteristic, notifyCharacteristic);
                break;
            }
        }
        if (channel == null) {
            BleConnection bleConnection = this.connection;
            // Overwrites any earlier error and ends the setup wait with no serialCharacteristic
            // set.
            bleConnection.connectionError = "this Bluetooth LE device has no OBD (serial) service";
            bleConnection.servicesLatch.countDown();
            return;
        }
        BleConnection bleConnection2 = this.connection;
        bleConnection2.serialCharacteristic = (BluetoothGattCharacteristic) channel.getFirst();
        BluetoothGattCharacteristic notifyCharacteristic = (BluetoothGattCharacteristic) channel.getSecond();
        // This only enables delivery on this side. The device starts sending once the
        // configuration descriptor is written below.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(BleConnection.CLIENT_CONFIG_DESCRIPTOR);
        // Without the descriptor, setup counts as done at once. Otherwise onDescriptorWrite
        // releases the latch.
        if (descriptor == null) {
            this.connection.servicesLatch.countDown();
            return;
        }
        // Uses notification when property bit 16 (NOTIFY) is set, and indication otherwise.
        byte[] enableValue = (notifyCharacteristic.getProperties() & 16) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        // API 33 takes the value as an argument; older versions read it from the descriptor object
        // itself.
        if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeDescriptor(descriptor, enableValue);
        } else {
            descriptor.setValue(enableValue);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Copied so the buffered bytes stay apart from the array the system passed in.
        this.connection.responseBuffer.feed(Arrays.copyOf(value, value.length));
    }
}
