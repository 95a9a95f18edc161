/*
 * Handles a dialog closing by clearing whatever reference the mode points to. Modes 0 and 1 clear
 * MainActivity's primary and secondary dialog fields, mode 2 clears its light switch and car link
 * hint, and any other mode stops a Bluetooth device scan. The target object must match the mode,
 * or the cast throws ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;

import com.obtevan.myandroidauto.MainActivity;

import app.obd.BluetoothDevicePicker;
import kotlin.jvm.internal.Intrinsics;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;

    public DialogDismissListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Dismiss listeners run on every kind of close, whether a button, back or an
                // outside touch, so this field is cleared however the dialog ends.
                mainActivity.primaryDialog = null;
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) target;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                mainActivity2.secondaryDialog = null;
                return;
            case 2:
                MainActivity mainActivity3 = (MainActivity) target;
                mainActivity3.carLinkSwitch = null;
                mainActivity3.carLinkHint = null;
                return;
            default:
                BluetoothDevicePicker bluetoothDevicePicker = (BluetoothDevicePicker) target;
                Intrinsics.checkNotNullParameter(bluetoothDevicePicker, "this$0");
                // Every close of the picker dialog, whether a device was chosen or not, ends with
                // stopScan(false).
                bluetoothDevicePicker.stopScan(false);
                return;
        }
    }
}
