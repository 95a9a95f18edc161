/*
 * Handles clicks on the phone dashboard, with the mode fixed at construction. Mode 0 opens the
 * compass screen, mode 1 opens the clock screen, and any other value acts as a back button.
 */
package app.ui;

import android.view.View;

import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.CompassActivity;
import com.obtevan.myandroidauto.PhoneDashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneDashClickListener implements View.OnClickListener {
    public final int mode;
    public final PhoneDashActivity activity;

    public PhoneDashClickListener(PhoneDashActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.openScreen(CompassActivity.class);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.openScreen(ClockActivity.class);
                return;
            default:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                // Back works in two steps. While the dashboard is fullscreen, the first click only
                // leaves fullscreen and keeps the activity open. A later click, made once
                // fullscreen is off, finishes the activity.
                if (this.activity.mapFullscreen) {
                    this.activity.setMapFullscreen(false);
                    return;
                } else {
                    this.activity.finish();
                    return;
                }
        }
    }
}
