/*
 * Starts the session's OBD poller, but only if the session has one and it is not already active.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

object OpenObd : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        val o = s.obdPoller
        if (o != null && !o.isActive()) {
            o.start()
        }
    }
}
