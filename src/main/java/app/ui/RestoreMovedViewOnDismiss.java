/*
 * When the dialog is dismissed, a view that was moved into the dialog's scroll view goes back into
 * its original container at its original position, hidden. A queued runnable is cancelled first.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.tasks.ExpandRunnable;
import com.obtevan.myandroidauto.MainActivity;

public final class RestoreMovedViewOnDismiss implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final ExpandRunnable hideRunnable;
    public final ScrollView scrollView;
    public final LinearLayout child;
    public final ViewGroup container;
    public final int childIndex;

    public RestoreMovedViewOnDismiss(MainActivity activity, ExpandRunnable hideRunnable, ScrollView scrollView, LinearLayout linearLayout, ViewGroup viewGroup, int index) {
        this.activity = activity;
        this.hideRunnable = hideRunnable;
        this.scrollView = scrollView;
        this.child = linearLayout;
        this.container = viewGroup;
        this.childIndex = index;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CarLinkBindingActivity activity = this.activity;
        ExpandRunnable expandRunnable = hideRunnable;
        ScrollView scroll = scrollView;
        ViewGroup viewGroup = container;
        int index = childIndex;
        // Removing the queued runnable first means it cannot run after the dialog has closed.
        activity.uiHandler.removeCallbacks(expandRunnable);
        View child = this.child;
        // A view that still has a parent cannot be added to another ViewGroup, so the view must
        // leave the scroll view before addView. childIndex must not exceed the container's current
        // child count.
        scroll.removeView(child);
        child.setVisibility(View.GONE);
        viewGroup.addView(child, index);
    }
}
