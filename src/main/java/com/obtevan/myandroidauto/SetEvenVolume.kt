/*
 * Sets the session's even mode and saves the same value under even in the session's preferences.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

class SetEvenVolume(private val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.evenMode = checked
        it.prefs.edit().putBoolean("even", checked).apply()
    }
}
