/*
 * Handles ticks in the OBD parameter picker. It mirrors each change into the caller's selected id
 * list and refuses ticks past 8 chosen parameters. The vetoed tick is undone both in the dialog's
 * list view and in the checked array, and a short toast names the limit.
 */
package app.obd

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast

/**
 * Multi-choice listener for the OBD parameter picker: keeps [selected] in step with the ticks and
 * allows at most 8 parameters.
 */
class PidChoiceListener(
    val all : List<ObdParam>,
    val selected : ArrayList<String>,
    val checked : BooleanArray,
    val activity : Activity
) : DialogInterface.OnMultiChoiceClickListener {

    override fun onClick(dialog : DialogInterface, which : Int, isChecked : Boolean) {
        val param = all[which]
        if (isChecked) {
            // The limit is checked before adding, so an 8th tick passes and a 9th is rolled back.
            if (selected.size >= 8) {
                (dialog as AlertDialog).listView.setItemChecked(which, false) // action vetoed, roll the tick back
                checked[which] = false; Toast.makeText(activity, activity.getString(2131362151, 8), Toast.LENGTH_SHORT).show(); return
            }

            // Skips ids already listed, so the list holds no duplicates.
            if (param.id !in selected) { selected.add(param.id) }
        } else {
            selected.remove(param.id)
        }
    }
}
