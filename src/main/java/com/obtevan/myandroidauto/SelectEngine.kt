/*
 * Saves the engine index given at construction under engineCar in the session's preferences.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

internal class SelectEngine(val i: Int) : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        s.prefs.edit().putInt("engineCar", i).apply()
    }
}
