package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object CycleRepeat : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        // Cycles none, all, one; any unknown value resets to "none".
        it.repeat = when (it.repeat) {
            "none" -> "all"
            "all" -> "one"
            else -> "none"
        }
    }
}
