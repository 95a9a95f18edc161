/*
 * Starts the car link service from a broadcast. After an app update, it restarts the service only
 * if the service was on before. For any other action, it registers the drive receiver first, then
 * starts the service unless the "autolink" preference is false; that preference defaults to on.
 */
package com.obtevan.myandroidauto.carlink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.trips.DriveReceiver

class LinkBootReceiver : BroadcastReceiver() {

    companion object {
        const val AUTO_LINK = "autolink"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Restore the link if it was running before the update.
                if (CarLinkService.wasOn(context)) try {
                    ContextCompat.startForegroundService(context,
                        Intent(context, CarLinkService::class.java))
                } catch (e: Exception) {
                }
            }

            else -> {
                DriveReceiver.register(context)
                val enabled = context.getSharedPreferences("carsession", Context.MODE_PRIVATE)
                    .getBoolean(AUTO_LINK, true)
                // Failures to start the foreground service are swallowed, so the receiver returns
                // without crashing.
                if (enabled) try {
                    ContextCompat.startForegroundService(context,
                        Intent(context, CarLinkService::class.java))
                } catch (e: Exception) {
                }
            }
        }
    }
}
