/*
 * Stand-in for androidx.car.app's OnClickDelegateImpl: hands the host's click to the app's OnClickListener and tells
 * the host's callback whether it went through (a listener's exception is reported, then thrown on).
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public final class OnClickDelegateImpl implements OnClickDelegate {
    private final OnClickListener listener;

    private OnClickDelegateImpl(OnClickListener listener) {
        this.listener = listener;
    }

    public static OnClickDelegate create(OnClickListener listener) {
        return new OnClickDelegateImpl(listener);
    }

    @Override
    public void sendClick(OnDoneCallback callback) {
        try {
            listener.onClick();
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onFailure(e.toString());
            }
            throw e;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
