package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object VolumeDown : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        // Steps down by 10, with no lower bound applied here.
        it.volume -= 10
    }
}
