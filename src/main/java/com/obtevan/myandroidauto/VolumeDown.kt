package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Asks for a volume ten below the current one through setVolume, so 50 becomes 40.
 */
object VolumeDown : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.setVolume(it.volume - 10)
    }
}
