/*
 * Wires a dialog's positive button once the dialog is shown, because AlertDialog.getButton only
 * returns the button after show. On show, the button gets a CodeVerifyClickListener that carries
 * the edit dialog, this dialog, the email field, MainActivity and the name, email and password.
 * Setting the listener on the button itself replaces the builder's default handling, so the dialog
 * is not closed automatically when the button is pressed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obtevan.myandroidauto.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class EditDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Despite its name, this is the dialog whose positive button is rewired. editDialog is a
     * separate dialog that is only passed on to the new listener.
     */
    public final AlertDialog activity;
    public final AlertDialog editDialog;
    public final EditText emailInput;
    public final MainActivity first;
    public final String name;
    public final String email;
    public final String password;

    public EditDialogShowListener(AlertDialog activity, AlertDialog editDialog, EditText emailInput, MainActivity first, String name, String email, String password) {
        this.activity = activity;
        this.emailInput = emailInput;
        this.first = first;
        this.editDialog = editDialog;
        this.name = name;
        this.email = email;
        this.password = password;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialog) {
        EditText emailInput = this.emailInput;
        MainActivity first = this.first;
        Intrinsics.checkNotNullParameter(first, "this$0");
        AlertDialog edit = this.editDialog;
        Intrinsics.checkNotNullParameter(edit, "$edit");
        String name = this.name;
        Intrinsics.checkNotNullParameter(name, "$name");
        String email = this.email;
        Intrinsics.checkNotNullParameter(email, "$email");
        String password = this.password;
        AlertDialog activity = this.activity;
        // -1 is DialogInterface.BUTTON_POSITIVE.
        activity.getButton(-1).setOnClickListener(new CodeVerifyClickListener(edit, activity, emailInput, first, name, email, password));
    }
}
