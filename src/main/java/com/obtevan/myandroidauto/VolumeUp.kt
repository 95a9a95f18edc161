package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object VolumeUp : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        // Steps up by 10, with no upper bound applied here.
        it.volume += 10
    }
}
