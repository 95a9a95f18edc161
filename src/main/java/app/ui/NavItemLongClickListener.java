/*
 * Opens the item menu for a long-pressed row in a NavActivity list. Every mode does the same
 * thing: it looks up the ListItem at the pressed position in the shared list and passes it to
 * showItemMenu.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.obtevan.myandroidauto.NavActivity;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class NavItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final int mode;

    public final NavActivity activity;

    /**
     * This must be the same list that backs the adapter, because the pressed position indexes
     * straight into it.
     */
    public final ArrayList list;

    public NavItemLongClickListener(NavActivity navActivity, ArrayList arrayList, int i) {
        this.mode = i;
        this.activity = navActivity;
        this.list = arrayList;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        NavActivity this$0 = this.activity;
        ArrayList list = this.list;
        switch (this.mode) {
            case 0:
                int i = NavActivity.defaultIndex;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.showItemMenu((ListItem) list.get(position));
                // Returning true consumes the long press, so the list does not also deliver a
                // normal click for the same touch.
                return true;
            case 1:
                ListItem lastLaunchedItem = (ListItem) list.get(position);
                int i2 = NavActivity.defaultIndex;
                this$0.showItemMenu(lastLaunchedItem);
                return true;
            default:
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ListItem lastLaunchedItem2 = (ListItem) list.get(position);
                int i3 = NavActivity.defaultIndex;
                this$0.showItemMenu(lastLaunchedItem2);
                return true;
        }
    }
}
