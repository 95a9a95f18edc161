package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Flips the session's shuffle flag and saves the new value under shuffle in the session's
 * preferences.
 */
object ToggleShuffle : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.shuffleEnabled = !it.shuffleEnabled
        it.prefs.edit().putBoolean("shuffle", it.shuffleEnabled).apply()
    }
}
