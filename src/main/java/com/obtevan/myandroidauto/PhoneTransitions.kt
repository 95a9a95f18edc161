/*
 * Plays a random enter/exit animation pair whenever any activity in the app is freshly created or
 * pauses while finishing. It registers itself once as an application-wide lifecycle callback, so
 * activities get the effect without their own code. install must run from some activity before any
 * transition happens.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.app.Application
import android.os.Bundle

object PhoneTransitions : Application.ActivityLifecycleCallbacks {
    private var installed = false
    fun install(activity: Activity) {
        // The guard stops repeated calls from registering the callback twice.
        if (installed) return
        installed = true
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Each entry is an enter animation paired with its matching exit, and one pair is picked
     * uniformly per transition.
     */
    private val pairs = arrayOf(
        R.anim.tr_fade_in to R.anim.tr_fade_out,
        R.anim.tr_zoom_in_enter to R.anim.tr_zoom_in_exit,
        R.anim.tr_zoom_out_enter to R.anim.tr_zoom_out_exit,
        R.anim.tr_from_right to R.anim.tr_to_left,
        R.anim.tr_from_left to R.anim.tr_to_right,
        R.anim.tr_from_bottom to R.anim.tr_to_top,
        R.anim.tr_from_top to R.anim.tr_to_bottom
    )
    private fun random(activity: Activity) {
        val (enter, exit) = pairs.random()
        // Any exception from the override is swallowed so a failed transition never breaks the
        // lifecycle callback.
        try {
            activity.overridePendingTransition(enter, exit)
        } catch (_: Exception) {
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) random(activity) // fresh creation only, not a restore
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {
        if (activity.isFinishing) random(activity) // animate back/close
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
