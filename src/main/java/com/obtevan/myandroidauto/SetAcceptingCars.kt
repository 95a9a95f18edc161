/*
 * Sets the session's active flag to the checked value given at construction.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

internal class SetAcceptingCars(val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.active = checked
    }
}
