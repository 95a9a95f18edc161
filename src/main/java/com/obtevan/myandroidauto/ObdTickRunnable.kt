package com.obtevan.myandroidauto

// Refreshes the OBD link status once a second.
private class ObdTickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.showObdLink()
        // Reposts itself, so it keeps running every second until removed from the handler.
        activity.handler.postDelayed(this, 1000)
    }
}
