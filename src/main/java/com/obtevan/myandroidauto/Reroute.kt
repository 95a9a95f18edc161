/*
 * A session action that only calls reroute on the given car session.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

object Reroute : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.reroute()
    }
}
