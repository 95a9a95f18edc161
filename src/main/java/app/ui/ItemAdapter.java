/*
 * Shows ListItem rows (icon, title, subtitle, and a "more" button when the item has onClick) in
 * the item_row layout. The more button's clicks go to ActionClickListener2 code 3, which calls the
 * item's onClick with the item.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevan.myandroidauto.R;

import java.util.List;

public final class ItemAdapter extends BaseAdapter {
    public final Context context;
    public final List items;

    public ItemAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_row, parent, false);
        ListItem item = (ListItem) items.get(position);
        ((ImageView) view.findViewById(R.id.rowIcon)).setImageResource(item.icon);
        ((TextView) view.findViewById(R.id.rowTitle)).setText(item.title);
        TextView subtitle = view.findViewById(R.id.rowSubtitle);
        subtitle.setText(item.subtitle);
        // Rows are recycled, so each visibility is set both ways every time.
        subtitle.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        View more = view.findViewById(R.id.rowMore);
        more.setVisibility(item.onClick != null ? View.VISIBLE : View.GONE);
        // A focusable child in a list row blocks clicks on the row itself.
        more.setFocusable(false);
        more.setOnClickListener(new ActionClickListener2(3, item));
        return view;
    }
}
