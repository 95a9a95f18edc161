/*
 * Consumes every long click on an adapter item by returning true, so no further long-click
 * handling runs.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class SuppressLongClickListener implements AdapterView.OnItemLongClickListener {
    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        return true;
    }
}
