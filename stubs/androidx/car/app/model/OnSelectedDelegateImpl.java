/*
 * Stand-in for androidx.car.app's OnSelectedDelegateImpl: hands the host's selection to the app's
 * ItemList.OnSelectedListener and tells the host's callback whether it went through.
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public final class OnSelectedDelegateImpl implements OnSelectedDelegate {
    private final ItemList.OnSelectedListener listener;

    private OnSelectedDelegateImpl(ItemList.OnSelectedListener listener) {
        this.listener = listener;
    }

    public static OnSelectedDelegate create(ItemList.OnSelectedListener listener) {
        return new OnSelectedDelegateImpl(listener);
    }

    @Override
    public void sendSelected(int selectedIndex, OnDoneCallback callback) {
        try {
            listener.onSelected(selectedIndex);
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
