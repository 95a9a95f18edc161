/*
 * Turns an app package name into a display label. The fixed APP_NAMES table is checked first, then
 * the label the package manager reports for the installed app. If that lookup throws, a label is
 * built from the package name itself.
 */
package app.carlink.media

import com.obtevan.myandroidauto.carlink.CarLinkService

/** Friendly labels for app packages. */
object AppLabels {

    /**
     * Never throws. For example, an unknown "org.example.radio" comes back as "Radio".
     */
    fun resolveLabel(service: CarLinkService, pkg: String): String {
        APP_NAMES[pkg]?.let { return it }
        return try {
            val pm = service.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Exception) {
            // Unknown package: last segment of the package name, first letter upper-cased.
            pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Keys must match package names exactly. A miss falls through to the package manager lookup.
     */
    val APP_NAMES = mapOf(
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
