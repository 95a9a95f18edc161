package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * The flag is fixed at construction, so each toggle needs a new instance.
 */
class SetEvenVolume(private val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.evenVolume = checked
    }
}
