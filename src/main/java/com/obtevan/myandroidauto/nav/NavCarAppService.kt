package com.obtevan.myandroidauto.nav

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.HostValidator
import androidx.car.app.Session

/** The car app's entry: the Android Auto host binds it and gets one [NavSession] per connection. */
class NavCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(): Session = NavSession()
}
