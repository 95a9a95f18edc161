package app.ui;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import kotlin.jvm.internal.Intrinsics;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final Activity activity;

    public BackCallbackAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        activity.onBackPressed();
    }
}
