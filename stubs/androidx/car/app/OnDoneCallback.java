/*
 * Stand-in for androidx.car.app's OnDoneCallback: how a host learns that a call it made into the app (a click, a
 * selection, a search) succeeded or failed.
 */
package androidx.car.app;

public interface OnDoneCallback {
    default void onSuccess(Object response) {
    }

    default void onFailure(Object response) {
    }
}
