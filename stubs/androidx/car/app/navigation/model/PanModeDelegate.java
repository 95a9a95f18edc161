/*
 * Stand-in for androidx.car.app's PanModeDelegate: the host's handle on a navigation template's PanModeListener.
 */
package androidx.car.app.navigation.model;

import androidx.car.app.OnDoneCallback;

public interface PanModeDelegate {
    void sendPanModeChanged(boolean isInPanMode, OnDoneCallback callback);
}
