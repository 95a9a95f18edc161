/*
 * Stand-in for androidx.car.app's ThreadUtils: car-app calls that must run on the main thread check it here.
 */
package androidx.car.app.utils;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Not running on main thread when it is required to");
        }
    }
}
