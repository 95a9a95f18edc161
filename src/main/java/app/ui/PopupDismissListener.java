/*
 * When the popup closes, this cancels the pending update, clears the activity's popup reference
 * and rotates one view back to 0 degrees over 150 ms.
 */
package app.ui;

import android.widget.PopupWindow;

import com.obtevan.myandroidauto.MainActivity;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final MainActivity activity;

    public PopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss() {
        MainActivity current = MainActivity.current;
        MainActivity activity = this.activity;
        // Cancels any post of updateRunnable still queued, such as the five-second one that
        // KeyTouchListener schedules.
        activity.handler.removeCallbacks(activity.updateRunnable);
        activity.popup = null;
        activity.findViewById(2131165286).animate().rotation(0.0f).setDuration(150).start();
    }
}
