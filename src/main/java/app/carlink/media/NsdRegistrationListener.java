/*
 * Logs the outcome of announcing the service over network service discovery. A failure logs the
 * error code and a success logs the assigned name.
 */
package app.carlink.media;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.w("CarLinkService", "Announce failed: " + errorCode);
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Log.i("CarLinkService", "Announced as " + serviceInfo.getServiceName());
    }

    /**
     * Unregistration results are ignored.
     */
    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }
}
