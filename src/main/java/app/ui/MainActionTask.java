/*
 * Runs one main-screen action chosen by kind: refresh the OBD monitor text, restart the OBD poller
 * and schedule later status refreshes, ask for microphone permission, or trigger the car-link
 * button.
 */
package app.ui;

import android.view.View;

import app.carlink.media.CarSession;
import app.obd.ObdPoller;

import com.obtevan.myandroidauto.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainActionTask extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActionTask(MainActivity mainActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = MainActivity.current;
                this.activity.updateObdMonitorDescription();
                break;
            // A missing car session or OBD link skips the restart, but the adapter text and both
            // delayed refreshes are still scheduled.
            case 1:
                CarSession carSession = this.activity.getCarSession();
                if (carSession != null) {
                    ObdPoller obdPoller = carSession.obdPoller;
                    if (obdPoller != null) {
                        // Stopping first makes start run from a fresh state even if the poller was
                        // already active.
                        obdPoller.stop();
                        obdPoller.start();
                    }
                }
                this.activity.updateObdAdapterDescription();
                // The follow-up runnables run 3 and 10 seconds later on the activity's handler and
                // still fire if the activity is finishing.
                this.activity.handler.postDelayed(new MainTask(this.activity, 12), 3000L);
                this.activity.handler.postDelayed(new MainTask(this.activity, 13), 10000L);
                break;
            case 2:
                // The result arrives in the activity's permission callback with request code 21.
                this.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 21);
                break;
            default:
                View view = this.activity.carLink;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("carLink");
                    view = null;
                }
                // This reuses the button's own click handler, so the car-link toggle goes through
                // the same path as a tap.
                view.performClick();
                break;
        }
        return Unit.INSTANCE;
    }
}
