/*
 * Hooks the account dialog's positive button once the dialog is shown. It hands the three fields,
 * MainActivity and the dialog itself to an ActionClickListener in mode 0.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obtevan.myandroidauto.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class AccountDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    /**
     * These are the fields MainDialogClickListener builds and prefills from the "account"
     * preferences.
     */
    public final EditText nameEdit;

    public final EditText emailEdit;

    public final EditText mobileEdit;

    public final MainActivity activity;

    public AccountDialogShowListener(AlertDialog alertDialog, EditText nameEdit, EditText emailEdit, EditText mobileEdit, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.nameEdit = nameEdit;
        this.emailEdit = emailEdit;
        this.mobileEdit = mobileEdit;
        this.activity = mainActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        EditText nameEdit = this.nameEdit;
        EditText emailEdit = this.emailEdit;
        EditText mobileEdit = this.mobileEdit;
        MainActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        AlertDialog alertDialog = this.dialog;
        // The button exists only after show, which is why this runs in onShow. Setting the click
        // listener directly replaces AlertDialog's automatic dismiss, so the dialog closes only if
        // ActionClickListener dismisses it.
        alertDialog.getButton(-1).setOnClickListener(new ActionClickListener(nameEdit, emailEdit, mobileEdit, this$0, alertDialog, 0));
    }
}
