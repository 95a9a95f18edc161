/*
 * Battery, charging, network and Wi-Fi readings are pulled on demand: each call looks up its
 * system service again and returns a fallback value instead of throwing. Mobile signal and call
 * state are pushed instead. start registers one telephony listener that writes signalLevel and
 * forwards call-state strings to the given session, and stop unregisters it. Because start calls
 * stop first, repeated starts keep at most one listener registered.
 */
package com.obtevan.myandroidauto.carlink

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import app.carlink.media.CarSession

/**
 * Phone status for the IHU status bar — battery level, charging state,
 * network type, WiFi signal, mobile signal. All via standard Android APIs.
 * Signal level and call state arrive async via [start]'s telephony listener.
 */
object PhoneStatus {
    /**
     * Volatile so that a value written from the listener callback is visible to readers on other
     * threads.
     */
    @Volatile
    var signalLevel: Int = 0
        private set

    private var listener: PhoneStateListener? = null

    fun battery(ctx: Context): Int {
        // Returns -1 only when the service is missing; otherwise it returns whatever capacity
        // value the platform reports.
        val bm = ctx.getSystemService(BatteryManager::class.java) ?: return -1
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    fun charging(ctx: Context): Boolean =
        ctx.getSystemService(BatteryManager::class.java)?.isCharging == true

    fun network(ctx: Context): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return ""
        // No active network, or no capabilities for it, gives "no net". This is distinct from the
        // empty string returned for a missing service or for another transport.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "no net"
        return when {
            // Wi-Fi is tested first, so a network that reports both transports shows as "Wi-Fi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> ""
        }
    }

    // 0..4, -1 = unknown (not on Wi-Fi)
    fun wifiLevel(ctx: Context): Int = runCatching {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION")
        val rssi = wm?.connectionInfo?.rssi ?: Int.MIN_VALUE
        // An RSSI at or below -127, or the Int.MIN_VALUE fallback when connection info is absent,
        // counts as unknown. Otherwise the reading is bucketed into 5 levels, 0..4.
        if (wm == null || rssi <= -127) -1 else WifiManager.calculateSignalLevel(rssi, 5)
    }.getOrDefault(-1)

    @SuppressLint("MissingPermission")
    fun start(context: Context, session: CarSession) {
        // Unregisters any earlier listener so a second start doesn't leave the old one still
        // reporting to a previous session.
        stop(context)
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return
        // Without the permission, only signal strengths are requested, so onCallStateChanged never
        // reaches the session.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        // Call state needs READ_PHONE_STATE; signal strength is always requested
        @Suppress("DEPRECATION")
        val flags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
            (if (granted) PhoneStateListener.LISTEN_CALL_STATE else 0)
        // The listener is stored before tm.listen runs. If listen throws, the failure is
        // swallowed, and a later stop still tries to unregister the stored listener.
        listener = object : PhoneStateListener() {
            @Suppress("DEPRECATION")
            override fun onSignalStrengthsChanged(ss: SignalStrength) {
                // This is the only writer. The level stays 0 until the first callback, and stop
                // leaves the last value in place.
                signalLevel = ss.level // 0..4
            }

            @Suppress("DEPRECATION")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                // Any state other than ringing or off-hook, including unexpected values, is
                // reported as "idle".
                session.onCallState(
                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING -> "ringing"
                        TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
                        else -> "idle"
                    },
                )
            }
        }.also { l -> runCatching { @Suppress("DEPRECATION") tm.listen(l, flags) } }
    }

    fun stop(context: Context) {
        val l = listener ?: return
        // Unregistration failures are ignored. The reference is cleared anyway, so calling stop
        // again returns at once.
        runCatching {
            context.getSystemService(TelephonyManager::class.java)
                ?.let @Suppress("DEPRECATION") { it.listen(l, PhoneStateListener.LISTEN_NONE) }
        }
        listener = null
    }
}
