/*
 * Starts a service in the foreground and, when the platform rejects the call with a runtime
 * exception, logs which foregroundServiceType the manifest must include before rethrowing the
 * original exception unchanged.
 */
package app.background;

import android.app.Notification;
import android.app.Service;
import android.util.Log;

/** Starts a service in the foreground, logging a hint when the service type is missing. */
public abstract class ForegroundServiceHelper {
    public static void startForegroundCompat(Service service, int id, Notification notification, int foregroundServiceType, String serviceTypeName) {
        try {
            service.startForeground(id, notification, foregroundServiceType);
        } catch (RuntimeException e) {
            Log.e("Util", "The service must be declared with a foregroundServiceType that includes " + serviceTypeName);
            // The exception is rethrown after logging, so callers still see the failure.
            throw e;
        }
    }
}
