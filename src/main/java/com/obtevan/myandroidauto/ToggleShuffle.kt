package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Holds no state, so one shared instance serves every session.
 */
object ToggleShuffle : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.shuffle = !it.shuffle
    }
}
