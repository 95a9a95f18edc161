package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Asks for a volume ten above the current one through setVolume, so 50 becomes 60.
 */
object VolumeUp : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.setVolume(it.volume + 10)
    }
}
