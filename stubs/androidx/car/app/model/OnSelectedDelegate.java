/*
 * Stand-in for androidx.car.app's OnSelectedDelegate: the host's handle on a list's OnSelectedListener.
 * sendSelected is the user picking the item at that index.
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public interface OnSelectedDelegate {
    void sendSelected(int selectedIndex, OnDoneCallback callback);
}
