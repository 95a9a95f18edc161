/*
 * Seek bar listener that shows the bar's progress as the mileage visibility label and saves it
 * through ObdLink.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

class MileageVisibilityListener(val visLabel: TextView, val activity: MainActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        visLabel.text = activity.getString(R.string.mileage_visibility, progress)
        // Progress set by code, for example when the bar is first filled in, updates only the
        // label and is not saved.
        if (!fromUser) return
        ObdLink.setMileageVisibility(activity, progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
    }
}
