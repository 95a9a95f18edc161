/*
 * Seek bar listener that shows a mileage size taken from the bar's progress in a label and saves
 * it through ObdLink when the user moves the bar.
 */
package com.obtevan.myandroidauto

import android.widget.SeekBar
import android.widget.TextView

import com.obtevan.myandroidauto.obd.ObdLink

class MileageSizeListener(val sizeLabel: TextView, val activity: MainActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress starts from a base of 20, so progress 0 means size 20 and progress 15 means
        // size 35.
        val v = progress + 20
        sizeLabel.text = activity.getString(R.string.mileage_size, v)
        // Changes made by code update only the label and are not saved again.
        if (!fromUser) return
        ObdLink.setMileageSize(activity, v)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
    }
}
