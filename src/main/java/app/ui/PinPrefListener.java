/*
 * Watches a preferences file and refreshes the PIN status text whenever the "pin" key changes,
 * passing the stored prefs, view and activity to PinUi.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.media.PinUi;

public final class PinPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SharedPreferences prefs;
    public final TextView statusView;
    public final Activity activity;

    public PinPrefListener(SharedPreferences sharedPreferences, TextView textView, Activity activity) {
        this.prefs = sharedPreferences;
        this.statusView = textView;
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        TextView textView = this.statusView;
        Activity activity = this.activity;
        // The hash comparison is only a cheap pre-filter; equals decides, and a null key, which
        // Android sends when preferences are cleared, is ignored.
        if (str != null && str.hashCode() == 110997 && str.equals("pin")) {
            PinUi.updatePinStatus(this.prefs, textView, activity);
        }
    }
}
