package com.obtevan.myandroidauto.carlink

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState

import org.json.JSONObject

/**
 * Reads what's playing on the phone from the system media sessions (shown in the
 * notification shade). Needs the notification listener to be allowed — the call
 * simply returns null otherwise. Only app, title and artist are read.
 */
object PhoneMedia {
    fun nowPlaying(context: Context): JSONObject? {
        return try {
            val mgr = context.getSystemService(MediaSessionManager::class.java)
            // Without notification listener access this throws, and nowPlaying returns null.
            val sessions = mgr.getActiveSessions(ComponentName(context, NotificationWatcher::class.java))
            // Only show what's ACTUALLY playing — paused or stopped app sessions
            // stay registered. Ignore our own session.
            val controller = sessions
                .filterNot { it.packageName == context.packageName }
                .firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: return null
            // Metadata may be null; title and artist are then sent as empty strings.
            val md = controller.metadata
            JSONObject()
                .put("app", appName(context, controller.packageName))
                .put("title", md?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "")
                .put("artist", md?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: "")
        } catch (e: Exception) {
            null // e.g. listener not granted
        }
    }

    /** A readable app name, not just the package. */
    private fun appName(context: Context, pkg: String): String {
        // A listed name wins over the installed app's label.
        knownApps[pkg]?.let { return it }
        return try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Exception) {
            // Used when the package is not installed or the lookup fails, so "org.sample.radio"
            // becomes "Radio".
            pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
        }
    }

    private val knownApps = mapOf(
        "com.google.android.youtube" to "YouTube",
        "com.google.android.apps.youtube.music" to "YouTube Music",
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp Business",
        "com.android.chrome" to "Chrome",
        "com.brave.browser" to "Brave",
        "com.spotify.music" to "Spotify",
        "com.instagram.android" to "Instagram",
        "org.telegram.messenger" to "Telegram",
        "com.facebook.katana" to "Facebook",
        "com.jio.media.jiobeats" to "JioSaavn",
        "com.gaana" to "Gaana",
        "com.amazon.mp3" to "Amazon Music",
    )
}
