package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object PreviousTrack : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        // Marks the phone start before skipping, as TogglePlayback does before resuming.
        it.markPhoneStart()
        it.previous()
    }
}
