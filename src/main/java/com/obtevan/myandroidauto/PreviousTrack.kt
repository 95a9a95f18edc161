/*
 * Records user activity on the session, then skips to the previous track.
 */
package com.obtevan.myandroidauto

import app.carlink.media.CarSession

object PreviousTrack : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.markActivity()
        it.skipPrevious()
    }
}
