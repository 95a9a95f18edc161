/*
 * Holds the state shared by one Bluetooth LE OBD link: its GATT callback, the output stream that
 * writes to the chosen characteristic, and the buffer that receives notification bytes.
 * servicesLatch signals that setup is complete, writeLatch signals each chunked write, and mtu
 * gives the usable payload size. All three are set from GATT callbacks.
 */
package app.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.io.Closeable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

public final class BleConnection implements Closeable {
    public static final UUID CLIENT_CONFIG_DESCRIPTOR;

    // Known serial layouts: service, write characteristic, notify characteristic
    public static final List knownServices;

    /**
     * Fed by the GATT callback; closed on disconnect or close().
     */
    public final AdapterStream responseBuffer;

    public final BleGattCallback gattCallback;

    public final ObdStream outputStream;

    /**
     * Counted down when setup finishes, when no serial service is found, or when the link drops.
     */
    public final CountDownLatch servicesLatch;

    /**
     * Null until a failure; a later disconnect keeps an earlier message.
     */
    public volatile String connectionError;

    public BluetoothGatt gatt;

    public BluetoothGattCharacteristic serialCharacteristic;

    /**
     * Replaced by ObdStream before every chunk and released by onCharacteristicWrite.
     */
    public volatile CountDownLatch writeLatch;

    /**
     * Payload bytes per write: 20 until onMtuChanged reports more.
     */
    public volatile int mtu;

    static {
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which is written
        // to turn on notifications or indications.
        UUID fromString = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        CLIENT_CONFIG_DESCRIPTOR = fromString;
        // Order matters, because onServicesDiscovered takes the first entry the device offers. Two
        // entries use one characteristic for both directions.
        knownServices = CollectionsKt.listOf(new Triple[]{new Triple(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")), new Triple(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")), new Triple(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")), new Triple(UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")), new Triple(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"))});
    }

    public BleConnection(CarLinkService carLinkService, BluetoothDevice bluetoothDevice) {
        super();
        this.responseBuffer = new AdapterStream();
        this.servicesLatch = new CountDownLatch(1);
        this.writeLatch = new CountDownLatch(1);
        this.mtu = 20;
        this.gattCallback = new BleGattCallback(this);
        this.outputStream = new ObdStream(this, 0);
    }

    @Override
    public final void close() {
        // The buffer is closed before the GATT calls, so readers stop even if those calls throw.
        // gatt is cleared last, so later writes fail with not connected.
        this.responseBuffer.closed = true;
        try {
            BluetoothGatt bluetoothGatt = this.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
            BluetoothGatt bluetoothGatt2 = this.gatt;
            if (bluetoothGatt2 != null) {
                bluetoothGatt2.close();
            }
        } catch (Exception ignored) {
        }
        this.gatt = null;
    }
}
