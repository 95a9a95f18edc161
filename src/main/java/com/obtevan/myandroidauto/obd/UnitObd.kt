package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONObject

/**
 * Stub OBD unit for a build without OBD support: every entry point does nothing,
 * returns an empty result, or (for [bluetooth]) is unsupported.
 */
object UnitObd {
    /** `false`: this build has no OBD support. */
    const val ON = false

    /**
     * Always null, meaning no connection was opened.
     */
    fun open(context: Context, target: String, say: (String) -> Unit): Pair<Closeable, Pair<InputStream, OutputStream>>? = null
    /**
     * Always throws, whatever device is passed.
     */
    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit): BluetoothSocket =
        throw UnsupportedOperationException()

    /**
     * Always false, meaning no picker was shown and neither callback runs.
     */
    fun pick(activity: Activity, target: String, close: () -> Unit, chosen: () -> Unit): Boolean = false

    fun log(context: Context, text: String) = Unit

    fun rows(context: Context): List<Pair<String, String>> = emptyList()

    fun tools(context: Context): List<Pair<String, String>> = emptyList()

    fun webAttach(context: Context, obdJson: () -> JSONObject) = Unit

    fun webDetach() = Unit

    fun webDialog(activity: Activity) = Unit

    /**
     * Always false, and neither the adapter nor the callback is used.
     */
    @Suppress("DEPRECATION")
    fun legacyScan(bt: BluetoothAdapter?, callback: BluetoothAdapter.LeScanCallback, start: Boolean): Boolean {
        return false
    }
}
