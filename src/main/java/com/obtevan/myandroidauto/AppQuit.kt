/*
 * Quitting can come as a broadcast, through the PendingIntent built here, or as a direct call to
 * quit. Both paths stop the three services and then end the process.
 */
package com.obtevan.myandroidauto

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.music.MusicService
import com.obtevan.myandroidauto.trips.DriveRecorder

/** Quit: stops the app's services, then kills the process shortly after. */
class AppQuit : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = quit(context)
    companion object {
        fun quit(context: Context) {
            val app = context.applicationContext
            // Each stop is wrapped on its own, so a failure stopping one service still lets the
            // others stop.
            try { app.stopService(Intent(app, DriveRecorder::class.java)) } catch (_: Exception) {}
            try { app.stopService(Intent(app, CarLinkService::class.java)) } catch (_: Exception) {}
            try { app.stopService(Intent(app, MusicService::class.java)) } catch (_: Exception) {}
            // The 1.5 s delay gives the main looper time to run the stopped services' teardown
            // before the process is killed.
            Handler(Looper.getMainLooper()).postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 1500)
        }
        fun pendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, 99, Intent(context, AppQuit::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
