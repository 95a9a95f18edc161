/*
 * Stand-in for androidx.car.app's SearchCallbackDelegate: the host's handle on a search template's SearchCallback,
 * used as the user types and submits.
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public interface SearchCallbackDelegate {
    void sendSearchTextChanged(String searchText, OnDoneCallback callback);

    void sendSearchSubmitted(String searchText, OnDoneCallback callback);
}
