package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** Optional add-ons to [ObdLink]: logging and further ways to open a link. */
interface ObdExtras {
    /** whether the add-ons take part */
    val on: Boolean

    /** opens [target] itself, or null to leave it to [ObdLink] */
    fun open(context: Context, target: String, say: (String) -> Unit): Pair<Closeable, Pair<InputStream, OutputStream>>?

    /** opens the Classic Bluetooth link to [device] */
    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit): BluetoothSocket

    fun log(context: Context, text: String)
}
