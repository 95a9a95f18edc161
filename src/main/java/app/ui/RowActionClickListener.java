/*
 * Applies the choice made in a place's action menu. Index 0 navigates, 1 opens the edit dialog, 2
 * deletes the place, and 3 or more moves a saved entry one step. Changes are written back under
 * "saved" or "recent", and the list is refreshed. A non-null payload sends a delete to the "saved"
 * list; without one, the row is removed from "recent".
 */
package app.ui;

import android.content.DialogInterface;

import com.obtevan.myandroidauto.NavActivity;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;

public final class RowActionClickListener implements DialogInterface.OnClickListener {
    public final NavActivity activity;

    public final JSONObject payload;

    public final ListItem row;

    /**
     * This indexes list, the entries written back as "saved". It is used only when reordering.
     */
    public final int position;

    public final ArrayList list;

    public RowActionClickListener(NavActivity navActivity, JSONObject payload, ListItem listItem, int position, ArrayList list) {
        this.activity = navActivity;
        this.payload = payload;
        this.row = listItem;
        this.position = position;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int i2 = NavActivity.defaultIndex;
        NavActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ListItem row = this.row;
        Intrinsics.checkNotNullParameter(row, "$row");
        ArrayList list = this.list;
        JSONObject payload = this.payload;
        JSONObject json = row.json;
        if (which == 0) {
            // Navigation prefers the payload and falls back to the row's own JSON.
            this$0.startNavigation(payload == null ? json : payload);
            return;
        }
        if (which == 1 && payload != null) {
            String name = payload.optString("name");
            Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
            String longName = payload.optString("long");
            Intrinsics.checkNotNullExpressionValue(longName, "optString(...)");
            // optString gives "" and optDouble gives NaN for missing keys, so an entry with
            // missing fields still opens the editor instead of throwing.
            this$0.showEditDialog(new LocationInfo(name, longName, payload.optDouble("lat"), payload.optDouble("lon"), payload));
            return;
        }
        if (which == 1) {
            String rowName = json.optString("name");
            Intrinsics.checkNotNullExpressionValue(rowName, "optString(...)");
            // Only the name and coordinates are read from the row; no long name is passed.
            this$0.showEditDialog(new LocationInfo(rowName, json.optDouble("lat"), json.optDouble("lon"), 16));
            return;
        }
        if (which >= 3) {
            // 3 moves the saved entry up, anything above moves it down
            int i = this.position;
            // Example: position 2 with which 3 gives target 1, so the two entries swap. Position 0
            // with which 3 gives target -1, so nothing is saved, but the list is still refreshed.
            int target = which == 3 ? i - 1 : i + 1;
            if (i >= 0 && target >= 0 && target < list.size()) {
                ArrayList reordered = (ArrayList) CollectionsKt.toMutableList(list);
                Collections.swap(reordered, i, target);
                this$0.saveList("saved", reordered);
            }
            this$0.refreshResults(false);
            return;
        }
        if (payload != null) {
            ArrayList arrayList = new ArrayList();
            for (Object obj : list) {
                // Every stored entry that matches the row's JSON is removed, so duplicates of the
                // place go too.
                if (!NavActivity.isSamePlace((JSONObject) obj, json)) {
                    arrayList.add(obj);
                }
            }
            this$0.saveList("saved", arrayList);
            this$0.refreshResults(false);
            return;
        }
        // The recent list is loaded fresh from storage rather than taken from list.
        ArrayList<JSONObject> recent = this$0.loadList("recent");
        ArrayList remaining = new ArrayList();
        for (Object entry : recent) {
            if (!NavActivity.isSamePlace((JSONObject) entry, json)) {
                remaining.add(entry);
            }
        }
        this$0.saveList("recent", remaining);
        this$0.refreshResults(false);
    }
}
