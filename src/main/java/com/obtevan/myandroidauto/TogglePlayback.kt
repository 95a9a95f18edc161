package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Pauses the session only when it is playing and the activity reports it as heard. In every other
 * case, including playing but not heard, it marks activity and resumes.
 */
internal class TogglePlayback(val activity: MainActivity) : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        if (s.isPlaying && activity.heard(s)) s.pause() else {
            s.markActivity()
            s.resume()
        }
    }
}
