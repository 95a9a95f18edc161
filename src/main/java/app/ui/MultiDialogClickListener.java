/*
 * Handles dialog clicks for three unrelated actions that share four untyped fields, with the mode
 * deciding how those fields are cast. Mode 0, always set by the first constructor, saves a photo
 * slideshow URL and interval, resets the shared slideshow state and starts a PhotoWorker thread.
 * Mode 1 handles a playlist choice in MusicActivity: it either saves the item to an existing
 * playlist or asks for a new playlist name. Any other mode saves one boolean trip setting per list
 * entry, then requests location permission or starts vehicle detection, and then runs a callback.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.MusicActivity;

import java.util.AbstractMap;
import java.util.List;

import app.photos.PhotoWorker;
import android.support.v4.media.session.b_2;
import app.carlink.media.CarSession;
import app.carlink.media.SlideshowImages;
import app.encoding.AppUtils;
import app.media.AsyncScheduler;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.obtevan.myandroidauto.Io;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final Object data;
    public final Object context;
    public final Object extra;
    public final Object callback;
    public final int mode;

    public MultiDialogClickListener(EditText data, MainActivity activity, EditText extra, PerformClickLambda callback) {
        this.mode = 0;
        SlideshowImages slideshowImages = SlideshowImages.INSTANCE;
        this.data = data;
        this.context = activity;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * The argument order differs from the field order: the second argument becomes extra and the
     * third becomes context. This is why DialogClickListener mode 2 passes the activity second and
     * the AccountInfo third, matching the casts in mode 1.
     */
    public MultiDialogClickListener(List list, Object obj, Object obj2, Object obj3, int ordinal) {
        this.mode = ordinal;
        this.data = list;
        this.extra = obj;
        this.context = obj2;
        this.callback = obj3;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                EditText editText = (EditText) this.data;
                SlideshowImages slideshowImages = SlideshowImages.INSTANCE;
                MainActivity activity = (MainActivity) this.context;
                EditText editText2 = (EditText) this.extra;
                PerformClickLambda function0 = (PerformClickLambda) this.callback;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String obj = editText.getText().toString();
                String result = StringsKt.trim(obj).toString();
                if (result.length() > 0 && !StringsKt.startsWith(result, "http", false)) {
                    result = "https://".concat(result);
                }
                String obj2 = editText2.getText().toString();
                Integer parseIntOrNull = StringsKt.toIntOrNull(obj2);
                // Interval text that is empty or does not parse falls back to 8 before going
                // through coerceInInt with the bounds 2 and 600.
                int interval = parseIntOrNull != null ? parseIntOrNull.intValue() : 8;
                Intrinsics.checkNotNullParameter(result, "url");
                activity.getSharedPreferences("photos", 0).edit().putString("url", StringsKt.trim(result).toString()).putInt("interval", b_2.coerceInInt(interval, 2, 600)).apply();
                // Three pieces of shared slideshow state are reset before the worker thread
                // starts: the refresh time is zeroed, the bitmap cache is emptied under the map's
                // own lock, and the version counter is increased. The worker therefore begins from
                // the reset state.
                SlideshowImages.lastRefreshTime = 0L;
                AbstractMap map = SlideshowImages.bitmapCache;
                synchronized (map) {
                    map.clear();
                }
                SlideshowImages.version++;
                new Thread(new PhotoWorker(activity, 4)).start();
                // The callback runs only when a URL was entered. Clearing the field still saves
                // the empty URL, but the callback is not run.
                if (result.length() > 0 && function0 != null) {
                    function0.invoke();
                }
                return;
            }
            case 1: {
                List customPlaylistNames = (List) this.data;
                MusicActivity activity22 = (MusicActivity) this.extra;
                Intrinsics.checkNotNullParameter(activity22, "this$0");
                ListItem accountInfo = (ListItem) this.context;
                CarSession function02 = (CarSession) this.callback;
                // The dialog shows the existing playlist names plus one extra last entry. Any
                // index at or past the list size is that extra entry, and it leads to a name
                // prompt instead of a save.
                if (which < customPlaylistNames.size()) {
                    String obj = (String) customPlaylistNames.get(which);
                    CarSession state = activity22.getLinkState();
                    if (state != null) {
                        // When a link session exists, background work from
                        // BackgroundTasks.runInBackground is handed to AsyncScheduler with
                        // SaveItemAction and the chosen playlist name as the follow-up; with no
                        // session nothing happens.
                        AsyncScheduler.execute(Io.run(new BackgroundTask(state, accountInfo, 2)), activity22, new SaveItemAction(activity22, state, obj));
                    }
                } else {
                    // The name typed into the input dialog goes to a mode 1 ResultHandler, which
                    // holds the session, the activity and the item.
                    ResultHandler resultHandler = new ResultHandler(function02, activity22, accountInfo, 1);
                    String string = activity22.getString(2131362111);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    activity22.showInputDialog(string, "", resultHandler);
                }
                return;
            }
            default: {
                List list = (List) this.data;
                boolean[] zArr = (boolean[]) this.extra;
                Activity activity2 = (Activity) this.context;
                Function0 function03 = (Function0) this.callback;
                int i = 0;
                // Each entry's first element is a preference key, saved with the checkbox state at
                // the same index, so zArr must be at least as long as the list.
                for (Object obj2 : list) {
                    int i2 = i + 1;
                    if (i < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    String str = (String) ((Pair) obj2).getFirst();
                    boolean z = zArr[i];
                    Intrinsics.checkNotNullParameter(str, "which");
                    activity2.getSharedPreferences("trips", 0).edit().putBoolean(str, z).apply();
                    i = i2;
                }
                int coerceInInt = 2;
                // Only the third checkbox decides the next step. If it exists and is checked,
                // location permission is requested. Otherwise, including when there are fewer than
                // three boxes, vehicle detection starts at once.
                if (coerceInInt <= zArr.length - 1 ? zArr[coerceInInt] : false) {
                    AppUtils.requestLocationPermissions(activity2, 0);
                } else {
                    AppUtils.startVehicleDetection(activity2);
                }
                // Runs in both branches, after all the trip preferences have been queued for
                // writing.
                function03.invoke();
                return;
            }
        }
    }
}
