/*
 * Handles checked changes for switches on the main screen and its settings dialog, choosing the
 * behaviour by kind. Most kinds save the new state straight to the "obd" or "carsession"
 * preferences. Kinds 2 and 5 hand a FlagSetter to runAfterConnect, and kind 6 starts or stops
 * audio capture through the car link. What target holds depends on kind: a MainActivity for kinds
 * 0 to 6 and a SharedPreferences object for any other kind.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.carlink.CarLinkService;

import kotlin.jvm.internal.Intrinsics;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the branch in onCheckedChanged; any value above 6 falls to the default branch.
     */
    public final int kind;
    /**
     * Cast per kind in onCheckedChanged, so pairing a kind with the wrong target type raises
     * ClassCastException when the switch flips.
     */
    public final Object target;

    public CheckedChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                // apply() writes asynchronously, so the new value is visible in memory at once but
                // may reach disk later.
                activity.getSharedPreferences("obd", 0).edit().putBoolean("beep", isChecked).apply();
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                activity.getSharedPreferences("obd", 0).edit().putBoolean("steady", isChecked).apply();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                // While acceptCarsUpdating is true the change is dropped and nothing is queued.
                if (!activity.acceptCarsUpdating) {
                    activity.runAfterConnect(new FlagSetter(0, isChecked));
                    return;
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                activity.getSharedPreferences("carsession", 0).edit().putBoolean("autolink", isChecked).apply();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                activity.getSharedPreferences("carsession", 0).edit().putBoolean("light", isChecked).apply();
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                activity.runAfterConnect(new FlagSetter(1, isChecked));
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                // While carLinkBusy is true the toggle is ignored in both directions.
                if (!activity.carLinkBusy) {
                    if (isChecked) {
                        activity.startAudioCapture();
                    } else {
                        // Turning off sends the AUDIO_STOP action to CarLinkService, then posts
                        // MainTask kind 10 to refresh the status 300 ms later.
                        activity.startService(new Intent(activity, CarLinkService.class).setAction("com.obtevan.myandroidauto.carlink.AUDIO_STOP"));
                        activity.handler.postDelayed(new MainTask(activity, 10), 300);
                    }
                    return;
                }
                return;
            }
            default: {
                // Used by the settings dialog's resume switch, which passes the preferences object
                // instead of an activity; it stores the "resume" flag there.
                SharedPreferences sharedPreferences = (SharedPreferences) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                sharedPreferences.edit().putBoolean("resume", isChecked).apply();
                return;
            }
        }
    }
}
