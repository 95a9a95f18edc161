/*
 * Wires the save behaviour into the place dialog once the dialog is showing. It attaches a mode 1
 * DraftSaveClickListener to the positive button, with the same draft and three fields.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obtevan.myandroidauto.NavActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DraftDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final NavActivity activity;

    public final LocationInfo draft;

    /**
     * The three fields are passed through in order as the short name, long name and spot inputs of
     * the save listener.
     */
    public final EditText nameEdit;

    public final EditText emailEdit;

    public final EditText mobileEdit;

    public DraftDialogShowListener(AlertDialog alertDialog, NavActivity navActivity, LocationInfo locationInfo, EditText nameEdit, EditText emailEdit, EditText mobileEdit) {
        this.dialog = alertDialog;
        this.activity = navActivity;
        this.draft = locationInfo;
        this.nameEdit = nameEdit;
        this.emailEdit = emailEdit;
        this.mobileEdit = mobileEdit;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = NavActivity.defaultIndex;
        NavActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LocationInfo draft = this.draft;
        Intrinsics.checkNotNullParameter(draft, "$draft");
        EditText shortEdit = this.nameEdit;
        EditText longEdit = this.emailEdit;
        EditText spotEdit = this.mobileEdit;
        AlertDialog this_apply = this.dialog;
        // getButton only returns the button after the dialog is shown, which is why this runs in
        // onShow. Setting the click listener directly replaces AlertDialog's automatic dismiss, so
        // the dialog closes only when the save listener dismisses it.
        this_apply.getButton(-1).setOnClickListener(new DraftSaveClickListener(this$0, draft, this_apply, shortEdit, longEdit, spotEdit));
    }
}
