package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * The flag is fixed at construction, so each toggle needs a new instance.
 */
internal class SetAcceptingCars(val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.acceptingCars = checked
    }
}
