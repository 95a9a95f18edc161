/*
 * The search key of NavActivity's query field (the keyboard's search action or Enter) runs the search.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obtevan.myandroidauto.NavActivity;

public final class NavEditorActionListener implements TextView.OnEditorActionListener {
    public final NavActivity activity;

    public NavEditorActionListener(NavActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action is left to the field, so it keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                this.activity.performSearch();
            }
            return true;
        }
        return false;
    }
}
