/*
 * Long-press handlers for MainActivity and TripDetailActivity, with one behaviour per kind. Kinds
 * 0 to 5 cast the stored activity to MainActivity and open settings, help or OBD actions, while
 * the default kind casts it to TripDetailActivity and steps the replay speed. Kinds 3 and 4 build
 * a small numeric input dialog whose OK button is handled by PinDialogClickListener or
 * DialogClickListener. Every branch returns true, which marks the long press as consumed so no
 * ordinary click follows.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.trips.TripDetailActivity;
import app.carlink.media.CarSession;
import app.encoding.AppUtils;
import app.obd.ObdPrefs;

public final class LongClickListener implements View.OnLongClickListener {
    public final int kind;
    /**
     * Must be a MainActivity for kinds 0 to 5 and a TripDetailActivity for any other kind, or the
     * cast in onLongClick fails.
     */
    public final Activity activity;

    public LongClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity current = MainActivity.current;
                ((MainActivity) this.activity).showSlideshowSettings(null);
                return true;
            }
            case 1: {
                MainActivity current = MainActivity.current;
                AppUtils.showHelpDialog((MainActivity) this.activity);
                return true;
            }
            case 2: {
                MainActivity current = MainActivity.current;
                AppUtils.showHelpDialog((MainActivity) this.activity);
                return true;
            }
            case 3: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = (MainActivity) this.activity;
                EditText editText = new EditText(mainActivity);
                CarSession carSession = mainActivity.getCarSession();
                // The current value comes from the live CarSession's prefs when one exists,
                // otherwise from the "carsession" preferences, with 10 seconds as the default
                // either way.
                editText.setText(String.valueOf(carSession != null ? carSession.prefs.getInt("cycleSeconds", 10) : mainActivity.getSharedPreferences("carsession", 0).getInt("cycleSeconds", 10)));
                // Input type 2 is TYPE_CLASS_NUMBER, which limits entry to digits.
                editText.setInputType(2);
                editText.setSingleLine();
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                // Converts 20 dp to pixels, e.g. 40 px at density 2.0, so the field sits away from
                // the dialog edges.
                int padding = (int) (20 * linearLayout.getResources().getDisplayMetrics().density);
                linearLayout.setPadding(padding, 0, padding, 0);
                linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.pin_cycle_interval).setView(linearLayout).setPositiveButton(android.R.string.ok, new PinDialogClickListener(editText, mainActivity, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
            case 4: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = (MainActivity) this.activity;
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("carsession", 0);
                EditText editText = new EditText(mainActivity);
                CarSession carSession = mainActivity.getCarSession();
                // Same lookup as the cycle dialog but for clockSeconds with a default of 5; the
                // preferences object is also passed to the OK handler.
                editText.setText(String.valueOf(carSession != null ? carSession.prefs.getInt("clockSeconds", 5) : sharedPreferences.getInt("clockSeconds", 5)));
                editText.setInputType(2);
                editText.setSingleLine();
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                int padding = (int) (20 * linearLayout.getResources().getDisplayMetrics().density);
                linearLayout.setPadding(padding, 0, padding, 0);
                linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                new AlertDialog.Builder(mainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.login_display_clock).setView(linearLayout).setPositiveButton(android.R.string.ok, new DialogClickListener(editText, mainActivity, sharedPreferences, 0)).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
            case 5: {
                MainActivity current = MainActivity.current;
                MainActivity mainActivity = (MainActivity) this.activity;
                // An empty target sends the user to the startup dialog instead of connecting.
                if (ObdPrefs.getTarget(mainActivity).length() == 0) {
                    mainActivity.showStartupDialog();
                } else {
                    mainActivity.runAfterConnect(new MainResultHandler(mainActivity, 3));
                }
                return true;
            }
            default: {
                TripDetailActivity tripDetailActivity = (TripDetailActivity) this.activity;
                int replaySpeed = tripDetailActivity.replaySpeed;
                // Steps the speed down by ten on each press and wraps around. 100 becomes 90 via
                // (99/10)*10, 20 becomes 10, and 10 or less jumps back to 100; an off-grid value
                // like 35 lands on 30.
                tripDetailActivity.replaySpeed = replaySpeed <= 10 ? 100 : ((replaySpeed - 1) / 10) * 10;
                tripDetailActivity.updateSpeedLabel();
                return true;
            }
        }
    }
}
