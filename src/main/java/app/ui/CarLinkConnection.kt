/*
 * Publishes the bound service to its owner on connect and clears it on disconnect, so owner code
 * must cope with a null carLinkService.
 */
package app.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.carlink.media.ServiceBinder

/** ServiceConnection that hands the bound CarLinkService to its owner and refreshes the
 *  owner on connect and disconnect. */
class CarLinkConnection(val owner: CarLinkBindingActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        owner.carLinkService = (service as ServiceBinder).service
        // onReady runs only on connect and before onConnected, with the service already set.
        owner.onReady()
        owner.onConnected()
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        owner.carLinkService = null
        owner.onConnected()
    }
}
