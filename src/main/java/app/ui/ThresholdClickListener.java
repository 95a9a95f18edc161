/*
 * Cycles one of four OBD colour settings to the next palette colour on each click and repaints the
 * pair of sample buttons. Kinds 0 and 1 change the ok and bad mileage colours, stored as colourOk
 * and colourBad, and repaint backgrounds. Kind 2 and any other value change the ok and bad speed
 * colours, stored as speedOk and speedBad, and repaint foregrounds.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import app.obd.ObdPrefs;
import com.obtevan.myandroidauto.MainActivity;

public final class ThresholdClickListener implements View.OnClickListener {
    /**
     * Chooses which colour advances; values above 2 behave like 3.
     */
    public final int kind;
    public final MainActivity activity;
    public final Button okButton;
    public final Button badButton;

    public ThresholdClickListener(MainActivity activity, Button okButton, Button badButton, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.okButton = okButton;
        this.badButton = badButton;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity instance = MainActivity.instance;
                MainActivity activity = this.activity;
                int nextOk = MainActivity.nextPaletteColor(ObdPrefs.getMileageOkColour(activity));
                int bad = ObdPrefs.getMileageBadColour(activity);
                // Both keys of the pair are written every time, the untouched one with its current
                // value read through ObdPrefs, so the two are always stored together; apply writes
                // to disk asynchronously.
                activity.getSharedPreferences("obd", 0).edit().putInt("colourOk", nextOk).putInt("colourBad", bad).apply();
                MainActivity.bindBackgroundColors(activity, okButton, badButton);
                return;
            }
            case 1: {
                MainActivity instance = MainActivity.instance;
                MainActivity activity = this.activity;
                int ok = ObdPrefs.getMileageOkColour(activity);
                int nextBad = MainActivity.nextPaletteColor(ObdPrefs.getMileageBadColour(activity));
                activity.getSharedPreferences("obd", 0).edit().putInt("colourOk", ok).putInt("colourBad", nextBad).apply();
                MainActivity.bindBackgroundColors(activity, okButton, badButton);
                return;
            }
            case 2: {
                MainActivity instance = MainActivity.instance;
                MainActivity activity = this.activity;
                int nextOk = MainActivity.nextPaletteColor(ObdPrefs.getSpeedOkColour(activity));
                int bad = ObdPrefs.getSpeedBadColour(activity);
                // Speed colours are shown as the buttons' text colour rather than their
                // background.
                activity.getSharedPreferences("obd", 0).edit().putInt("speedOk", nextOk).putInt("speedBad", bad).apply();
                MainActivity.bindForegroundColors(activity, okButton, badButton);
                return;
            }
            default: {
                MainActivity instance = MainActivity.instance;
                MainActivity activity = this.activity;
                int ok = ObdPrefs.getSpeedOkColour(activity);
                int nextBad = MainActivity.nextPaletteColor(ObdPrefs.getSpeedBadColour(activity));
                activity.getSharedPreferences("obd", 0).edit().putInt("speedOk", ok).putInt("speedBad", nextBad).apply();
                MainActivity.bindForegroundColors(activity, okButton, badButton);
                return;
            }
        }
    }
}
