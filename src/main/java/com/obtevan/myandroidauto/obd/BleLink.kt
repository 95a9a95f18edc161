/*
 * Opens a GATT connection to a Bluetooth LE dongle and exposes it as a byte input stream and
 * output stream. `open` starts the connection and blocks on the `ready` latch. The callbacks then
 * run in a fixed chain: connect, MTU request, service discovery, choosing a write/notify
 * characteristic pair, and writing the notification descriptor. Each failure point records a
 * message in `failure` and releases the same latch. Incoming notification bytes are pushed into
 * `input`. Outgoing writes are split into chunks of `mtu` bytes, and each chunk waits on a fresh
 * `writeDone` latch until onCharacteristicWrite reports it.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Serial link to Bluetooth-LE OBD dongles over GATT: finds the dongle's UART-style service,
 * turns on notifications for incoming data and writes outgoing data in MTU-sized chunks,
 * presenting the whole thing as an [ObdPipe].
 */
class BleLink(private val context: Context, private val device: BluetoothDevice) : Closeable {

    /**
     * Written on callback threads and read by open after the latch releases. The first message
     * recorded is kept.
     */
    @Volatile private var failure: String? = null

    private val input = QueueInputStream()
    /**
     * Counted down on success and on every failure path, so open must check `failure` to tell
     * which one happened.
     */
    private val ready = CountDownLatch(1)
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null

    /**
     * Replaced for every chunk. It is volatile so the callback thread counts down the same latch
     * the writer is waiting on.
     */
    @Volatile private var writeDone = CountDownLatch(1)
    /**
     * Payload bytes per chunk. It stays 20 unless onMtuChanged reports a larger MTU.
     */
    @Volatile private var mtu = 20

    /** Blocks until the dongle is connected, its UART is found, and notifications are on. */
    @Throws(IOException::class, InterruptedException::class)
    fun open(): ObdPipe {
        // autoConnect is false, and LE transport is forced even on devices that also support
        // classic Bluetooth.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        if (!ready.await(15, TimeUnit.SECONDS)) {
            close()
            throw IOException("Bluetooth LE adapter did not answer")
        }
        // Reached when the latch was released by a disconnect or a missing service rather than by
        // the descriptor write.
        failure?.let {
            close()
            throw IOException(it)
        }
        return ObdPipe(input, output, this)
    }

    /**
     * Marks the input closed so blocked readers stop waiting. Then it disconnects and ignores any
     * error. Clearing gatt makes later writes fail with "not connected".
     */
    override fun close() {
        input.closed = true
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
        }
        gatt = null
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // If the MTU request cannot be sent, service discovery starts at once and chunks
                // stay at 20 bytes.
                BluetoothProfile.STATE_CONNECTED -> if (!g.requestMtu(185)) g.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Keeps an earlier, more specific message, such as a missing serial service,
                    // instead of replacing it with the disconnect text.
                    failure = failure ?: "Bluetooth LE adapter disconnected"
                    input.closed = true
                    ready.countDown()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Example: an MTU of 185 gives 182-byte chunks. Any MTU below 23 still yields 20.
            this@BleLink.mtu = (mtu - 3).coerceAtLeast(20)
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val (write, notify) = findUartPair(g) ?: run {
                failure = "this Bluetooth LE device has no OBD (serial) service"
                ready.countDown()
                return
            }
            writeChar = write
            g.setCharacteristicNotification(notify, true)
            // With no configuration descriptor, ready is released with no failure, and
            // notifications are enabled only on the local side.
            val cccd = notify.getDescriptor(CCCD) ?: run {
                ready.countDown()
                return
            }
            // Notifications are used when the characteristic supports them. Indications are used
            // only otherwise.
            val value = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            // API 33 and later pass the value directly. Older releases need it set on the
            // descriptor before the write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, value)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = value
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            ready.countDown()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writeDone.countDown()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // API 33+ delivers through the three-argument override below; this covers < 33.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                c.value?.let { input.push(it.copyOf()) }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // The bytes are copied before queueing, so the stored chunk stays independent of the
            // array passed in.
            input.push(value.copyOf())
        }
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        // Example: 50 bytes with mtu 20 go out as chunks of 20, 20 and 10. Write-without-response
        // is chosen whenever the characteristic supports it.
        override fun write(bytes: ByteArray, off: Int, len: Int) {
            val g = gatt ?: throw IOException("not connected")
            val c = writeChar ?: throw IOException("not connected")
            val type = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            var sent = off
            while (sent < off + len) {
                val chunk = bytes.copyOfRange(sent, minOf(off + len, sent + mtu))
                // A fresh latch is created before the write is issued, so the completion callback
                // for this chunk counts down the latch that will be awaited.
                writeDone = CountDownLatch(1)
                val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(c, chunk, type) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    c.value = chunk
                    @Suppress("DEPRECATION")
                    c.writeType = type
                    @Suppress("DEPRECATION")
                    g.writeCharacteristic(c)
                }
                if (!queued) throw IOException("Bluetooth LE write failed")
                // Wait (up to 2 s) for the write to complete before sending the next chunk.
                writeDone.await(2, TimeUnit.SECONDS)
                sent += chunk.size
            }
        }
    }

    /**
     * Known services are tried in list order. Otherwise the fallback takes the first service that
     * has a writable and a notifying or indicating characteristic. Write and notify may be the
     * same characteristic.
     */
    private fun findUartPair(
        g: BluetoothGatt,
    ): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
        // Known services first.
        for ((service, writeUuid, notifyUuid) in KNOWN) {
            val s = g.getService(service) ?: continue
            val w = s.getCharacteristic(writeUuid) ?: continue
            val n = s.getCharacteristic(notifyUuid) ?: continue
            return w to n
        }
        // Otherwise the first service with both a writable and a notifying/indicating characteristic.
        for (s in g.services) {
            val w = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            } ?: continue
            val n = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            } ?: continue
            return w to n
        }
        return null
    }

    companion object {
        /**
         * The standard client characteristic configuration descriptor, which is written to turn on
         * notifications or indications.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun u(s: String) = UUID.fromString(s)

        /**
         * Tried in this order. In some entries the same characteristic serves for both writing and
         * notification.
         */
        private val KNOWN = listOf(
            // (service, write characteristic, notify characteristic)
            Triple(u("0000ffe0-0000-1000-8000-00805f9b34fb"), u("0000ffe1-0000-1000-8000-00805f9b34fb"), u("0000ffe1-0000-1000-8000-00805f9b34fb")),
            Triple(u("0000fff0-0000-1000-8000-00805f9b34fb"), u("0000fff2-0000-1000-8000-00805f9b34fb"), u("0000fff1-0000-1000-8000-00805f9b34fb")),
            Triple(u("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), u("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), u("6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
            Triple(u("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")),
            Triple(u("000018f0-0000-1000-8000-00805f9b34fb"), u("00002af1-0000-1000-8000-00805f9b34fb"), u("00002af0-0000-1000-8000-00805f9b34fb")),
        )
    }
}
