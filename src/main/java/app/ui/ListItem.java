/*
 * One row of the lists the music browser and the navigation screen show through ItemAdapter: a
 * title, a subtitle, an icon resource and the JSON the row stands for (a media entry or a place).
 * onClick, when set, is called with this item from the row's "more" button; the row click itself
 * is left to the list's item-click listener.
 */
package app.ui;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ListItem {
    public final String title;
    public final String subtitle;
    public final int icon;
    public final JSONObject json;
    /** Null when the row has no "more" button. */
    public final Function1 onClick;

    public ListItem(String title, String subtitle, int icon, JSONObject json, Function1 onClick) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.json = json;
        this.onClick = onClick;
    }
}
