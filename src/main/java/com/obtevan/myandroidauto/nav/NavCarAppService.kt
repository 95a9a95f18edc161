package com.obtevan.myandroidauto.nav

import androidx.car.app.CarAppService
import androidx.car.app.HostValidator
import androidx.car.app.Session

/** The car app's entry: the Android Auto host binds it and gets one [NavSession] per connection. */
class NavCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = NavSession()
}
