/*
 * Stand-in for androidx.car.app's OnClickDelegate: the host's handle on an action's or row's OnClickListener.
 * sendClick is the host pressing it.
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public interface OnClickDelegate {
    void sendClick(OnDoneCallback callback);
}
