/*
 * Handles the confirm click of a code-entry dialog. It trims the typed code and shows a toast and
 * stops when the code is not exactly six characters; otherwise it hands the code, with the stored
 * name, email and token, to MainActivity.registerAccount.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.obtevan.myandroidauto.MainActivity;
import kotlin.text.StringsKt;

public final class CodeVerifyClickListener implements View.OnClickListener {
    public final EditText codeInput;
    public final MainActivity activity;
    public final AlertDialog editDialog;
    public final String name;
    public final String email;
    public final String token;
    /**
     * The click itself does not use this dialog; it only travels inside the ActivityAction given
     * to registerAccount.
     */
    public final AlertDialog dialog;

    public CodeVerifyClickListener(AlertDialog editDialog, AlertDialog dialog, EditText codeInput, MainActivity activity, String name, String email, String token) {
        this.codeInput = codeInput;
        this.activity = activity;
        this.editDialog = editDialog;
        this.name = name;
        this.email = email;
        this.token = token;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = this.codeInput;
        MainActivity mainActivity2 = this.activity;
        AlertDialog alertDialog = this.editDialog;
        String str = this.name;
        String str2 = this.email;
        String str3 = this.token;
        String code = StringsKt.trim(editText.getText().toString()).toString();
        // Length is checked after trimming, so surrounding spaces do not count.
        if (code.length() != 6) {
            String string = mainActivity2.getString(2131362041);
            mainActivity2.showToast(string);
            return;
        }
        mainActivity2.registerAccount(alertDialog, str, str2, str3, code, new ActivityAction(0, dialog));
    }
}
