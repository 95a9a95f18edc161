/*
 * Callbacks for the main screen, chosen by kind and fed one result object: show an error toast,
 * toggle car playback, report a denied permission in a dialog, or toggle OBD polling. The argument
 * type depends on the kind; kinds 0 and 2 expect a String, and kinds 1 and 3 expect a CarSession.
 */
package app.ui;

import android.app.AlertDialog;

import app.carlink.media.CarSession;
import app.obd.ObdPoller;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainResultHandler extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainResultHandler(MainActivity mainActivity, int i) {
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "err");
                MainActivity mainActivity = MainActivity.current;
                this.activity.showToast(str);
                break;
            case 1:
                CarSession carSession = (CarSession) obj;
                Intrinsics.checkNotNullParameter(carSession, "s");
                // Pausing happens only when the session is playing and its audio is routed here;
                // every other case marks activity and resumes.
                if (carSession.isPlaying()) {
                    if (this.activity.isAudioRouted(carSession)) {
                        carSession.pause();
                    } else {
                        carSession.markActivity();
                        carSession.resume();
                    }
                } else {
                    carSession.markActivity();
                    carSession.resume();
                }
                break;
            case 2:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "err");
                // The error text fills the permission_denied format string, and the OK button has
                // no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(this.activity.getString(R.string.permission_denied, new Object[]{str2})).setPositiveButton(android.R.string.ok, null).show();
                break;
            default:
                CarSession carSession2 = (CarSession) obj;
                Intrinsics.checkNotNullParameter(carSession2, "s");
                ObdPoller obdPoller = carSession2.obdPoller;
                // When the session has no OBD link, nothing changes, including the button tint.
                if (obdPoller != null) {
                    if (obdPoller.isActive()) {
                        obdPoller.stop();
                    } else {
                        obdPoller.start();
                    }
                    MainActivity mainActivity3 = this.activity;
                    // The tint is refreshed after the toggle so it shows the poller's new state.
                    mainActivity3.updateCarLinkTint(carSession2);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
