package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Switches audio output to phone when it is car, and any other value switches it to car.
 */
object ToggleOutput : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        s.setOutput(if (s.audioOutput == "car") "phone" else "car")
    }
}
