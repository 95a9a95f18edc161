/*
 * Handles a successful link response by opening a second dialog that asks for a numeric PIN for
 * the given address. The first dialog, the PIN field and the code, address and label values are
 * all passed to the show listener, which takes the flow from there.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class LinkDialogHandler extends Lambda implements Function1 {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * These three strings are not read here except address for the prompt; they are passed through
     * unchanged to the show listener.
     */
    public final String code;
    public final String address;
    public final String label;

    public LinkDialogHandler(MainActivity mainActivity, AlertDialog alertDialog, String str, String str2, String str3) {
        super(1);
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.code = str;
        this.address = str2;
        this.label = str3;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject jSONObject = (JSONObject) obj;
        Intrinsics.checkNotNullParameter(jSONObject, "it");
        AlertDialog alertDialog = this.dialog;
        Intrinsics.checkNotNullExpressionValue(alertDialog, "$dialog");
        MainActivity mainActivity = MainActivity.current;
        MainActivity mainActivity2 = this.activity;
        mainActivity2.getClass();
        EditText editText = new EditText(mainActivity2);
        editText.setHint(R.string.pin_hint);
        // Input type 2 is TYPE_CLASS_NUMBER, so the keyboard offers digits only.
        editText.setInputType(2);
        editText.setSingleLine();
        FrameLayout frameLayout = new FrameLayout(mainActivity2);
        // The 20 dp side margin is converted to pixels; at density 2.75 it becomes 55 px.
        int padding = (int) (20 * frameLayout.getResources().getDisplayMetrics().density);
        frameLayout.setPadding(padding, 0, padding, 0);
        frameLayout.addView(editText);
        // Both buttons get null listeners here, so without further wiring a tap on either only
        // dismisses the dialog.
        AlertDialog alertDialogCreate = new AlertDialog.Builder(mainActivity2, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.link_device).setMessage(mainActivity2.getString(R.string.link_pin_prompt, this.address)).setView(frameLayout).setPositiveButton(R.string.link, null).setNegativeButton(android.R.string.cancel, null).create();
        // Setting the listener before show() matters, because the dialog's buttons exist only once
        // it is shown.
        alertDialogCreate.setOnShowListener(new EditDialogShowListener(alertDialogCreate, alertDialog, editText, mainActivity2, this.code, this.address, this.label));
        alertDialogCreate.show();
        return Unit.INSTANCE;
    }
}
