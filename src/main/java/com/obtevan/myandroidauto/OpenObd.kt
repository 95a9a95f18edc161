package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object OpenObd : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        val o = s.obd
        // Does nothing without an OBD link, and never restarts a running one.
        if (o != null && !o.isRunning) {
            o.start()
        }
    }
}
