/*
 * Stand-in for androidx.car.app's RemoteUtils: runs a call the host made into the app and sends its outcome back to
 * the host's IOnDoneCallback (the result, or the failure's description).
 */
package androidx.car.app.utils;

import android.os.RemoteException;
import android.util.Log;

import androidx.car.app.IOnDoneCallback;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.serialization.BundlerException;

public final class RemoteUtils {
    private static final String TAG = "CarApp.Dispatch";

    private RemoteUtils() {
    }

    /** A call from the host into the app, whose result goes back to the host. */
    public interface RemoteCall<ReturnT> {
        ReturnT call() throws BundlerException;
    }

    public static void sendSuccessResponseToHost(IOnDoneCallback callback, String callName, Object response) {
        try {
            callback.onSuccess(response == null ? null : Bundleable.create(response));
        } catch (BundlerException e) {
            sendFailureResponseToHost(callback, callName, e);
        } catch (RemoteException e) {
            Log.e(TAG, "Host unresponsive when returning " + callName, e);
        }
    }

    public static void sendFailureResponseToHost(IOnDoneCallback callback, String callName, Throwable failure) {
        try {
            callback.onFailure(Bundleable.create(callName + " failed: " + failure));
        } catch (BundlerException e) {
            Log.e(TAG, "Cannot send the failure of " + callName, e);
        } catch (RemoteException e) {
            Log.e(TAG, "Host unresponsive when failing " + callName, e);
        }
    }
}
