/*
 * Dispatches a click by the action code given at construction: 0 goes back, 1 focuses the search
 * field with the cursor at its end and asks for the soft keyboard, and any other value opens a
 * link item through handleItemClick.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.obtevan.myandroidauto.MusicActivity
import com.obtevan.myandroidauto.R
import org.json.JSONObject

class ActionClickListener3(
    private val activity: MusicActivity,
    private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.navigateBack()
            1 -> with(activity) {
                searchBox.requestFocus()
                searchBox.setSelection(searchBox.text.length)
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
            }
            else -> with(activity) {
                handleItemClick(ListItem(getString(R.string.btn_url),
                    "", R.drawable.ic_link, JSONObject().put("id", "youtube|paste"), null))
            }
        }
    }
}
