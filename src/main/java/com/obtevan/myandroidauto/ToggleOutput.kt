package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * Holds no state, so one shared instance serves every session.
 */
object ToggleOutput : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        // Any value other than "car" switches to "car".
        s.output = if (s.output == "car") "phone" else "car"
    }
}
