/*
 * A single click listener whose behaviour is chosen by an integer action code, with target holding
 * the object that action needs. onClick casts target to the type that code expects, so pairing a
 * code with the wrong object fails with ClassCastException at click time. Codes 0 to 4 open the
 * login screen, record a clock interaction, close the compass or slides screen, or run an account
 * callback; every other code drives a Bluetooth device picker.
 */
package app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import app.obd.BluetoothDevicePicker;
import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.CompassActivity;
import com.obtevan.myandroidauto.SlidesActivity;
import com.obtevan.myandroidauto.account.LoginActivity;
import kotlin.jvm.functions.Function1;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActionClickListener2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object objLoginActivity = this.target;
        switch (action) {
            case 0:
                Activity activityBase = (Activity) objLoginActivity;
                activityBase.startActivity(new Intent(activityBase, LoginActivity.class));
                break;
            case 1:
                ClockActivity clockActivity2 = (ClockActivity) objLoginActivity;
                clockActivity2.markInteraction();
                break;
            case 2:
                Activity activityBase2 = (CompassActivity) objLoginActivity;
                activityBase2.finish();
                break;
            case 3:
                // onClick is optional on AccountInfo. When it is unset the click does nothing;
                // otherwise the callback receives this same AccountInfo.
                ListItem accountInfo = (ListItem) objLoginActivity;
                Function1 function1 = (Function1) accountInfo.onClick;
                if (function1 != null) {
                    function1.invoke(accountInfo);
                }
                break;
            case 4:
                Activity activityBase3 = (SlidesActivity) objLoginActivity;
                activityBase3.finish();
                break;
            default:
                // Any code outside 0 to 4 lands here, and each click advances one stage. Missing
                // permissions are requested first, using the picker's requestCode so the result
                // can be matched. Bluetooth is enabled next, and a scan starts only once both
                // hold.
                BluetoothDevicePicker bluetoothDevicePicker = (BluetoothDevicePicker) objLoginActivity;
                if (!bluetoothDevicePicker.hasPermissions()) {
                    String[] permissions = BluetoothDevicePicker.requiredPermissions();
                    bluetoothDevicePicker.activity.requestPermissions(permissions, bluetoothDevicePicker.requestCode);
                    break;
                } else {
                    BluetoothAdapter bluetoothAdapter = bluetoothDevicePicker.bluetoothAdapter;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        bluetoothDevicePicker.requestEnableBluetooth();
                        break;
                    } else {
                        bluetoothDevicePicker.startScan();
                        break;
                    }
                }
        }
    }
}
