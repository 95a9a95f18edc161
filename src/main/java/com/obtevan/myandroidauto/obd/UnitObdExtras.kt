/*
 * Implements ObdExtras by forwarding each member to UnitObd. As a result, on is false, open gives
 * null, bluetooth throws and log does nothing.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

/**
 * [ObdExtras] that forwards every call to [UnitObd].
 */
object UnitObdExtras : ObdExtras {

    override val on: Boolean get() = UnitObd.ON

    override fun open(context: Context, target: String, say: (String) -> Unit) =
        UnitObd.open(context, target, say)

    /**
     * UnitObd.bluetooth always throws UnsupportedOperationException, so this never returns a
     * socket.
     */
    override fun bluetooth(
        context: Context,
        device: BluetoothDevice,
        say: (String) -> Unit,
    ): BluetoothSocket = UnitObd.bluetooth(context, device, say)

    override fun log(context: Context, text: String) = UnitObd.log(context, text)
}
