/*
 * Stand-in for androidx.car.app's IOnDoneCallback: the host's end of a call it made into the app, told the result
 * or the failure, each carried in a Bundleable.
 */
package androidx.car.app;

import android.os.RemoteException;

import androidx.car.app.serialization.Bundleable;

public interface IOnDoneCallback {
    void onSuccess(Bundleable response) throws RemoteException;

    void onFailure(Bundleable failureResponse) throws RemoteException;
}
