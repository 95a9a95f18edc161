package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/**
 * The index is fixed when this object is created and passed through unchanged.
 */
internal class SelectEngine(val i: Int) : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        s.pickEngine(i)
    }
}
