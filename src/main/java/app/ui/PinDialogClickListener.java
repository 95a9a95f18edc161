/*
 * Dialog OK handler that reads an EditText and saves its value to shared preferences for
 * MainActivity. Mode 0 stores a PIN and then calls onConnected. Any other mode stores a cycle
 * length in seconds: it writes to the link session's own preferences when a session exists, and to
 * the activity's "carsession" file otherwise.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.obtevan.myandroidauto.MainActivity;

import android.support.v4.media.session.b_2;
import app.carlink.media.CarSession;

import kotlin.Unit;
import kotlin.text.StringsKt;

public final class PinDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final EditText input;
    public final MainActivity activity;

    public PinDialogClickListener(EditText input, MainActivity activity, int mode) {
        this.mode = mode;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                EditText input = this.input;
                MainActivity activity = this.activity;
                // Whitespace is trimmed first, so " 1234 " is saved as "1234", and a padded entry
                // is judged by its trimmed length.
                String pin = StringsKt.trim(input.getText().toString()).toString();
                // A PIN of fewer than four characters is not saved; a long toast is shown instead,
                // and any previously saved PIN stays.
                if (pin.length() >= 4) {
                    activity.getSharedPreferences("carsession", 0).edit().putString("pin", pin).apply();
                } else {
                    Toast.makeText(activity, 2131362208, 1).show();
                }
                // Called whether or not the PIN was accepted.
                activity.onConnected();
                return;
            default:
                EditText input2 = this.input;
                MainActivity activity4 = this.activity;
                // Text that does not parse as an integer, including an empty field, falls back to
                // 10 before being passed to coerceInInt with the bounds 3 and 600.
                Integer parseIntOrNull = StringsKt.toIntOrNull(input2.getText().toString());
                int coerceInInt = b_2.coerceInInt(parseIntOrNull != null ? parseIntOrNull.intValue() : 10, 3, 600);
                Unit unit = null;
                CarSession state = activity4.getLinkState();
                if (state != null) {
                    state.prefs.edit().putInt("cycleSeconds", b_2.coerceInInt(coerceInInt, 3, 600)).apply();
                    unit = Unit.INSTANCE;
                }
                // unit stays null only when getLinkState returned null, and that is what selects
                // the write to the activity's own "carsession" file.
                if (unit == null) {
                    activity4.getSharedPreferences("carsession", 0).edit().putInt("cycleSeconds", coerceInInt).apply();
                    return;
                }
                return;
        }
    }
}
