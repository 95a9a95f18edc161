/*
 * Binds and unbinds Android services while absorbing failures. bindSafely first refuses a target
 * whose package is flagged as stopped. It then uses the executor-based bind on API 29 and newer,
 * or the classic flag-based bind otherwise. unbindSafely swallows the exceptions that an unbind of
 * an unknown or already-gone connection can throw, so callers never see them.
 */
package app.binding;

import app.connection.ServiceConnectionCallback;

import app.carlink.media.AudioCaptureHelper;
import app.encoding.ServiceHolder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ServiceBinder {

    public static volatile ServiceBinder instance;
    public static final Object lock = new Object();

    public final void unbindSafely(Context context, ServiceConnectionCallback serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
        }
    }

    /**
     * Returns false early only when the target package exists and carries the stopped flag. A
     * package that is not installed (NameNotFoundException) or an intent with no explicit
     * component still goes on to a normal bind attempt.
     */
    public final boolean bindSafely(Context context, String str, Intent intent, ServiceConnectionCallback serviceConnection, Executor executor) {
        boolean z;

        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // The PackageManager comes from the context held by ServiceHolder for this
                // context, not from the caller's context itself.
                PackageManager systemService = ((Context) ServiceHolder.getService(context).context).getPackageManager();
                // 0x200000 is ApplicationInfo.FLAG_STOPPED
                if ((systemService.getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    z = false;
                } else {
                    z = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                z = true;
            }
            if (!z) {
                return false;
            }
        }
        Executor executor2 = null;
        // The executor is dropped below API 29 because the executor overload of bindService only
        // exists from API 29, so older devices always take the flag-based call.
        if (Build.VERSION.SDK_INT < 29) {
            executor = null;
        }
        if (executor != null) {
            executor2 = executor;
        }
        if (Build.VERSION.SDK_INT >= 29 && executor2 != null) {
            return AudioCaptureHelper.bindServiceCompat(context, intent, executor2, serviceConnection);
        }
        // This path runs on pre-29 devices or when no executor was supplied, and passes 4225
        // unchanged as the bind flag mask.
        return context.bindService(intent, serviceConnection, 4225);
    }
}
