/*
 * Handles dialog clicks for four actions, with the mode deciding how the three untyped fields are
 * cast. Mode 0 saves the clock cycle length and sets WatchFaceView's animation duration from it.
 * Mode 1 saves the chosen OBD dial style and rebinds a preset button. Mode 2 handles a
 * MusicActivity item menu: it either offers a playlist list or pins the item to a numbered tile.
 * Mode 3 saves log file names as the monitor setting. The whole switch sits in one try block, so
 * checked exceptions from building JSON leave onClick unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.MusicActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import android.support.v4.media.session.b_2;
import app.carlink.media.CarSession;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object dataA;
    public final Object dataB;
    public final Object dataC;
    public final int mode;

    /**
     * Always mode 3; the fields hold the activity, the log files and the callback, in that order.
     */
    public DialogClickListener(Activity activity, ArrayList logFiles, Function0 callback) {
        this.mode = 3;
        this.dataA = activity;
        this.dataB = logFiles;
        this.dataC = (Lambda) callback;
    }

    /**
     * Always mode 1; the style list goes in dataA and the activity in dataB, so the order is the
     * reverse of the other constructors.
     */
    public DialogClickListener(MainActivity activity, List pidStyles, Button currentActiveButton) {
        this.mode = 1;
        this.dataA = pidStyles;
        this.dataB = activity;
        this.dataC = currentActiveButton;
    }

    /**
     * Used for modes 0 and 2, whose casts expect dataA to be the EditText or the AccountInfo and
     * dataB the activity.
     */
    public DialogClickListener(Object obj, CarLinkBindingActivity carLinkBindingActivity, Object obj2, int ordinal) {
        this.mode = ordinal;
        this.dataA = obj;
        this.dataB = carLinkBindingActivity;
        this.dataC = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Unit tileList = null;
            switch (this.mode) {
                case 0: {
                    EditText editText = (EditText) this.dataA;
                    CarLinkBindingActivity activity = (MainActivity) this.dataB;
                    SharedPreferences sharedPreferences = (SharedPreferences) this.dataC;
                    String obj = editText.getText().toString();
                    Integer parseIntOrNull = StringsKt.toIntOrNull(obj);
                    // Text that does not parse falls back to 5 seconds, passed to coerceInInt with
                    // the bounds 2 and 600.
                    int coerceIn = b_2.coerceInInt(parseIntOrNull != null ? parseIntOrNull.intValue() : 5, 2, 600);
                    // Both branches set the same static duration in milliseconds, so 5 seconds
                    // becomes 5000. Only the place the seconds are stored differs: the session's
                    // preferences when a session exists, and the passed-in SharedPreferences
                    // otherwise. The product uses a long, so the multiplication by 1000 cannot
                    // overflow an int.
                    CarSession state = activity.getLinkState();
                    if (state != null) {
                        state.prefs.edit().putInt("clockSeconds", b_2.coerceInInt(coerceIn, 2, 600)).apply();
                        WatchFaceView.animationDuration = b_2.coerceInInt(coerceIn, 2, 600) * 1000L;
                        tileList = Unit.INSTANCE;
                    }
                    if (tileList == null) {
                        sharedPreferences.edit().putInt("clockSeconds", coerceIn).apply();
                        WatchFaceView.animationDuration = coerceIn * 1000L;
                    }
                    return;
                }
                case 1: {
                    MainActivity activity3 = (MainActivity) this.dataB;
                    List styles = (List) this.dataA;
                    Intrinsics.checkNotNullParameter(styles, "$styles");
                    // which is the tapped row and indexes the style list directly. The first
                    // element of each entry is the key saved as "dialStyle".
                    String style = (String) ((Pair) styles.get(which)).getFirst();
                    Intrinsics.checkNotNullParameter(style, "style");
                    activity3.getSharedPreferences("obd", 0).edit().putString("dialStyle", style).apply();
                    // bindPresetButton is static and is given the button captured when the dialog
                    // was built; the dialog is then closed explicitly.
                    MainActivity.bindPresetButton(activity3, (Button) this.dataC);
                    dialog.dismiss();
                    return;
                }
                case 2: {
                    ListItem accountInfo = (ListItem) this.dataA;
                    MusicActivity activity22 = (MusicActivity) this.dataB;
                    Intrinsics.checkNotNullParameter(activity22, "this$0");
                    CarSession function0 = (CarSession) this.dataC;
                    String title = accountInfo.title;
                    JSONObject json = accountInfo.json;
                    // Row 0 is the add-to-playlist entry, and every later row is a tile slot one
                    // below it: row 1 writes slot 0 and row 3 writes slot 2.
                    if (which == 0) {
                        String optString = json.optString("id");
                        // An item whose id is "radio|live" is not offered the playlist list; a
                        // short toast is shown instead.
                        if (Intrinsics.areEqual(optString, "radio|live")) {
                            Toast.makeText(activity22, 2131362222, 0).show();
                        } else {
                            CarSession state2 = activity22.getLinkState();
                            if (state2 != null) {
                                List all = state2.playlistStore.names();
                                String string = activity22.getString(2131362111);
                                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                                // The list shows the existing playlists plus one extra last entry,
                                // which MultiDialogClickListener mode 1 treats as a request for a
                                // new playlist.
                                List items = CollectionsKt.plus(all, string);
                                String t = activity22.getString(2131361812, title);
                                new AlertDialog.Builder(activity22, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(t).setItems((CharSequence[]) items.toArray(new String[0]), new MultiDialogClickListener(all, activity22, accountInfo, state2, 1)).show();
                            }
                        }
                    } else {
                        int index = which - 1;
                        String optString = json.optString("id");
                        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                        Intrinsics.checkNotNullParameter(title, "title");
                        ArrayList currentTiles = (ArrayList) CollectionsKt.toMutableList(function0.loadTiles());
                        // The tile list is padded with empty title and id pairs up to the chosen
                        // slot. For example, choosing slot 4 when only two tiles exist adds slots
                        // 2, 3 and 4 as empty, and slot 4 is then overwritten.
                        while (currentTiles.size() <= index) {
                            currentTiles.add(new Pair("", ""));
                        }
                        currentTiles.set(index, new Pair(title, optString));
                        SharedPreferences.Editor editor = function0.prefs.edit();
                        List jsonList = new ArrayList(CollectionsKt.collectionSizeOrDefault(currentTiles, 10));
                        for (Pair tile : (ArrayList<Pair>) currentTiles) {
                            jsonList.add(new JSONObject().put("title", tile.getFirst()).put("id", tile.getSecond()));
                        }
                        // The result is stored as one JSON array string under "tiles" in the
                        // session's preferences.
                        editor.putString("tiles", new JSONArray(jsonList).toString()).apply();
                        Toast.makeText(activity22, activity22.getString(2131362283, Integer.valueOf(which)), 0).show();
                    }
                    return;
                }
                default: {
                    Activity activity = (Activity) this.dataA;
                    ArrayList logFiles = (ArrayList) this.dataB;
                    Lambda callbackAfterChoice = (Lambda) this.dataC;
                    // take with 8 and joinToString with "," build the single string stored as
                    // "monitor"; the callback runs after that write has been queued with apply.
                    activity.getSharedPreferences("obd", 0).edit().putString("monitor", CollectionsKt.joinToString(CollectionsKt.take(logFiles, 8), ",", "", "", -1, "...", null)).apply();
                    ((Function0) callbackAfterChoice).invoke();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves onClick exactly as it was thrown. sneakyThrow
            // never returns; the throw statement is there only so the branch ends in a throw under
            // Java's flow rules.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable itself is
        // thrown. The declared RuntimeException return type is what lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
