/*
 * Advances the session's repeat mode one step and saves the new mode under repeat in the session's
 * preferences.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

object CycleRepeat : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        // The order is none, all, one and back to none, and any unrecognised value also becomes
        // none.
        it.repeatMode = when (it.repeatMode) {
            "none" -> "all"
            "all" -> "one"
            else -> "none"
        }
        it.prefs.edit().putString("repeat", it.repeatMode).apply()
    }
}
