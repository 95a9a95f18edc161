/*
 * The main screen's PIN line: "PIN 1234" while a PIN is saved in the "carsession" preferences,
 * hidden while none is. PinPrefListener calls it again whenever the "pin" key changes (the same
 * rule as AppHeader.bindPin on the Kotlin screens).
 */
package app.media;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.obtevan.myandroidauto.R;

public final class PinUi {
    private PinUi() {
    }

    public static void updatePinStatus(SharedPreferences prefs, TextView view, Activity activity) {
        String pin = prefs.getString("pin", "");
        if (pin == null) {
            pin = "";
        }
        view.setText(activity.getString(R.string.header_pin, pin));
        view.setVisibility(pin.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
