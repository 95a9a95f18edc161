package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Holds no state, so one shared instance serves every session.
 */
object StopNavigation : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.stopNavigation()
    }
}
