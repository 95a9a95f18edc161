/*
 * Handles dialog button presses for MainActivity, choosing the action by mode. Modes 1, 2 and 3
 * form a chain: the account dialog's neutral button opens a confirmation in mode 2, and its
 * positive button runs mode 3's background job. Modes 0 and 3 start work on a new thread. Mode 4
 * passes the chosen item index on to a car setting. Any other mode opens the system
 * notification-listener settings.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.background.DispatchRunnable;
import com.obtevan.myandroidauto.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public MainDialogClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity this$0 = this.activity;
        switch (this.mode) {
            case 0: {
                MainActivity instance = MainActivity.instance;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Toast.makeText(this$0, 2131361808, 1).show();
                // The toast is shown before the thread starts so the user sees feedback at once.
                // The runnable gets the application context, which outlives this activity.
                new Thread(new DispatchRunnable(this$0.getApplicationContext(), new MainResultHandler(this$0, 2), this$0, 20)).start();
                return;
            }
            case 1: {
                MainActivity instance = MainActivity.instance;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                float f = this$0.getResources().getDisplayMetrics().density;
                // Each stored value is read from the "account" preferences with "" as the default,
                // and a null result is also turned into "". The fields therefore never start with
                // null text.
                String name = this$0.getSharedPreferences("account", 0).getString("name", "");
                EditText nameField = MainActivity.createField(this$0, 2131362050, name == null ? "" : name, 8193);
                String email = this$0.getSharedPreferences("account", 0).getString("email", "");
                EditText emailField = MainActivity.createField(this$0, 2131362045, email == null ? "" : email, 33);
                String mobile = this$0.getSharedPreferences("account", 0).getString("mobile", "");
                EditText mobileField = MainActivity.createField(this$0, 2131362049, mobile != null ? mobile : "", 3);
                LinearLayout linearLayout = new LinearLayout(this$0);
                linearLayout.setOrientation(1);
                // Padding is given in dp and scaled by density. At density 2.0 the sides get 40 px
                // and the top gets 16 px; the int cast truncates any fraction.
                int horizontalPadding = (int) (20 * f);
                linearLayout.setPadding(horizontalPadding, (int) (8 * f), horizontalPadding, 0);
                linearLayout.addView(nameField);
                linearLayout.addView(emailField);
                linearLayout.addView(mobileField);
                // The positive button is given no listener here; AccountDialogShowListener
                // installs the real one after the dialog is shown. The neutral button leads into
                // mode 2.
                AlertDialog alertDialog = new AlertDialog.Builder(this$0, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131361801).setView(linearLayout).setPositiveButton(2131361809, (DialogInterface.OnClickListener) null).setNeutralButton(2131361796, new MainDialogClickListener(this$0, 2)).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
                alertDialog.setOnShowListener(new AccountDialogShowListener(alertDialog, nameField, emailField, mobileField, this$0));
                alertDialog.show();
                return;
            }
            case 2: {
                MainActivity instance = MainActivity.instance;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Confirming this dialog runs mode 3, so the background job in mode 3 only starts
                // after this second confirmation.
                new AlertDialog.Builder(this$0, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131361797).setMessage(2131361798).setPositiveButton(2131361796, new MainDialogClickListener(this$0, 3)).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
                return;
            }
            case 3: {
                MainActivity instance = MainActivity.instance;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                String string = this$0.getString(2131361799);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                this$0.showToast(string);
                new Thread(new DispatchRunnable(this$0.getApplicationContext(), new MainResultHandler(this$0, 0), this$0, 21)).start();
                return;
            }
            case 4: {
                MainActivity instance = MainActivity.instance;
                // Here which is the index of the tapped item. It is passed to EngineCarSetter and
                // applied only through runAfterConnect, and the dialog is then dismissed
                // explicitly.
                this$0.runAfterConnect(new EngineCarSetter(which));
                dialog.dismiss();
                return;
            }
            default: {
                MainActivity instance = MainActivity.instance;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                try {
                    this$0.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    return;
                } catch (Exception unused) {
                    return;
                }
            }
        }
    }
}
