/*
 * Copies each checkbox change of a multi-choice dialog into the shared checked array at the item's
 * index. The caller sees the selections by reading that same array afterwards.
 */
package app.trips;

import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;

public final class CheckedItemsListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public CheckedItemsListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
        boolean[] checked = this.checked;
        Intrinsics.checkNotNullParameter(checked, "$checked");
        checked[i] = isChecked;
    }
}
