package app.ui;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final Activity activity;

    public BackCallbackAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        Activity activity = this.activity;
        I1.d.f(activity, "$activity");
        activity.onBackPressed();
    }
}
