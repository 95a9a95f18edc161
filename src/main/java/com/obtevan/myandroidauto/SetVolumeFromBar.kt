/*
 * Sets the session volume to the seek bar's progress, read when the action runs rather than when
 * it is created.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar

import app.carlink.media.CarSession

internal class SetVolumeFromBar(val bar: SeekBar) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.setVolume(bar.progress)
    }
}
