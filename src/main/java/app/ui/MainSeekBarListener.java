/*
 * Listens to two seek bars of MainActivity: id 0 for playback position and any other id for
 * volume. While the user drags, it sets the matching tracking flag on the activity and, for
 * user-made changes only, updates the label beside the bar. When the drag ends, it clears the flag
 * and passes a SeekBarAction to runAfterConnect, with 0 for position or 1 for volume.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import kotlin.jvm.internal.Intrinsics;

public final class MainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int id;
    public final MainActivity activity;

    public MainSeekBarListener(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // z is the fromUser flag, so only changes made by the user's finger update the
                // time label; progress set from code leaves it as it is.
                if (z) {
                    ((TextView) this.activity.findViewById(R.id.time)).setText(MainActivity.formatDuration(i));
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                if (z) {
                    TextView textView = this.activity.volumeText;
                    // volumeText is a lateinit field; if it is still null when the bar moves, the
                    // call throws.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("volumeText");
                        throw null;
                    }
                    textView.setText(this.activity.getString(R.string.volume_fmt, Integer.valueOf(i)));
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // positionTracking stays true from the first touch until onStopTrackingTouch
                // clears it.
                this.activity.positionTracking = true;
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                this.activity.volumeTracking = true;
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.id) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                MainActivity mainActivity = this.activity;
                mainActivity.positionTracking = false;
                // The flag is cleared before the action is queued, and the bar itself is passed to
                // the action rather than a progress value.
                mainActivity.runAfterConnect(new SeekBarLambda(seekBar, 0));
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                MainActivity mainActivity2 = this.activity;
                mainActivity2.volumeTracking = false;
                mainActivity2.runAfterConnect(new SeekBarLambda(seekBar, 1));
                return;
        }
    }
}
