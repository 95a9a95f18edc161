/*
 * Reacts to four settings sliders on the main screen, and mode selects which one. Each updates its
 * label with the value the slider represents and writes that value into the "obd" preferences
 * file, but only for changes made by the user. Mode 0 writes visibility, mode 1 minMileage, mode 2
 * maxSpeed in steps of five, and the default mode size offset by 20. Modes 1 and 2 also play a
 * sound when the user releases the slider on a non-zero position.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import app.obd.Beeper;
import com.obtevan.myandroidauto.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * label and activity stay fixed per instance. The two constructors take the same three values in a
 * different order and set the same fields.
 */
public final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView label;
    public final int mode;
    public SeekBarHandler(TextView label, MainActivity activity, int mode) {
        this.mode = mode;
        this.label = label;
        this.activity = activity;
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
            case 1:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
            case 2:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
        }
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                TextView textView = label;
                MainActivity mainActivity = activity;
                // The label is filled with the raw progress on every change, including changes
                // made from code. Only the preference write below depends on fromUser.
                textView.setText(mainActivity.getString(2131362081, new Object[]{Integer.valueOf(progress)}));
                // Progress set from code arrives with fromUser false. Setting the bar
                // programmatically therefore updates the label without writing the value back to
                // preferences.
                if (fromUser) {
                    Intrinsics.checkNotNullParameter(mainActivity, "context");
                    // All modes write to the same "obd" file in private mode (0), each under its
                    // own key.
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("obd", 0);
                    sharedPreferences.edit().putInt("visibility", android.support.v4.media.session.b_2.coerceInInt(progress, 0, 100)).apply();
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                TextView textView2 = label;
                MainActivity mainActivity2 = activity;
                // Progress 0 uses a separate string with no argument, so zero gets its own label
                // instead of the number 0.
                textView2.setText(progress == 0
                        ? mainActivity2.getString(2131362083)
                        : mainActivity2.getString(2131362082, new Object[]{Integer.valueOf(progress)}));
                if (fromUser) {
                    SharedPreferences sharedPreferences2 = mainActivity2.getSharedPreferences("obd", 0);
                    sharedPreferences2.edit().putInt("minMileage", android.support.v4.media.session.b_2.coerceInInt(progress, 0, 30)).apply();
                    return;
                }
                return;
            case 2:
                // Each bar step is five units: progress 12 shows and stores 60, while progress 0
                // shows the separate zero label.
                int speed = progress * 5;
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                TextView textView3 = label;
                MainActivity mainActivity4 = activity;
                textView3.setText(speed == 0
                        ? mainActivity4.getString(2131362065)
                        : mainActivity4.getString(2131362064, new Object[]{Integer.valueOf(speed)}));
                if (fromUser) {
                    SharedPreferences sharedPreferences3 = mainActivity4.getSharedPreferences("obd", 0);
                    sharedPreferences3.edit().putInt("maxSpeed", android.support.v4.media.session.b_2.coerceInInt(speed, 0, 200)).apply();
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // Bar position 0 corresponds to size 20, so progress 50 means size 70.
                int size = progress + 20;
                TextView textView4 = label;
                MainActivity mainActivity6 = activity;
                textView4.setText(mainActivity6.getString(2131362078, new Object[]{Integer.valueOf(size)}));
                if (fromUser) {
                    Intrinsics.checkNotNullParameter(mainActivity6, "context");
                    SharedPreferences sharedPreferences4 = mainActivity6.getSharedPreferences("obd", 0);
                    // The stored value is size, not progress, so readers of "size" get the offset
                    // value.
                    sharedPreferences4.edit().putInt("size", android.support.v4.media.session.b_2.coerceInInt(size, 20, 70)).apply();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
            case 1:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // Progress is read on release, so the sound plays once per drag and only when the
                // final position is above zero. Releasing at zero stays silent.
                if (seekBar.getProgress() > 0) {
                    Handler handler = Beeper.handler;
                    // Mode 1 plays alertSound and mode 2 plays chimeSound, so each slider previews
                    // its own sound.
                    Beeper.play((short[]) Beeper.alertSound.getValue());
                    return;
                }
                return;
            case 2:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                if (seekBar.getProgress() > 0) {
                    Beeper.play((short[]) Beeper.chimeSound.getValue());
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                return;
        }
    }

    /**
     * Same fields as the other constructor, with activity passed first.
     */
    public SeekBarHandler(MainActivity activity, TextView label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
    }
}
