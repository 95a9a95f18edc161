/*
 * Acts as two callbacks that share one car session, one playlist or station name and one music
 * activity. The one-argument invoke trims a URL and appends a (name, url) pair to the stored
 * station list. It then rewrites that whole list as JSON under the "stations" preference and
 * refreshes the activity. The two-argument invoke adds a media item to the named playlist in the
 * session's playlist store, unless an entry with the same stream path is already there, and shows
 * a toast with the outcome. Both constructors set the same three fields and differ only in
 * argument order.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.obtevan.myandroidauto.MusicActivity;

import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import com.obtevan.myandroidauto.music.Playlists;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveItemAction extends Lambda implements Function2, Function1 {
    public final CarSession repo;
    public final String playlistName;
    public final MusicActivity activity;

    public SaveItemAction(CarSession carSession, String str, MusicActivity musicActivity) {
        super(2);
        this.repo = carSession;
        this.playlistName = str;
        this.activity = musicActivity;
    }

    @Override
    public Object invoke(Object obj) {
        try {
            String url = (String) obj;
            Intrinsics.checkNotNullParameter(url, "url");
            // Leading and trailing whitespace is removed so that pasted text does not leave stray
            // spaces in the stored URL.
            String trimmed = StringsKt.trim(url).toString();
            CarSession carSession = repo;
            String name = playlistName;
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(trimmed, "url");
            // CollectionsKt.plus builds a list of the existing stations with the new pair last.
            // Neither name nor URL is checked for duplicates, so saving the same station twice
            // stores two entries.
            ArrayList stations = (ArrayList) CollectionsKt.plus(carSession.loadStations(), new Pair(name, trimmed));
            SharedPreferences.Editor putString = carSession.prefs.edit();
            // Each pair becomes a {name, url} object, and the serialized array replaces the
            // previous "stations" value entirely, so the stored order is the list order.
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(stations, 10));
            Iterator it = stations.iterator();
            while (it.hasNext()) {
                Pair pair2 = (Pair) it.next();
                arrayList.add(new JSONObject().put("name", pair2.getFirst()).put("url", pair2.getSecond()));
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            putString.putString("stations", new JSONArray(arrayList).toString()).apply();
            MusicActivity.reload(activity);
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public Object invoke(Object obj, Object serializable) {
        try {
            MediaItem mediaItem = (MediaItem) obj;
            Throwable th = (Throwable) serializable;
            MusicActivity musicActivity = activity;
            // A null item leaves the store untouched and only shows a different short toast.
            if (mediaItem != null) {
                Playlists localStore = repo.playlistStore;
                localStore.getClass();
                String name = playlistName;
                Intrinsics.checkNotNullParameter(name, "name");
                JSONObject playlists = localStore.load();
                JSONArray optJSONArray = playlists.optJSONArray(name);
                // An unknown playlist name gets a new empty array attached to the root object, so
                // the later write persists the new playlist.
                if (optJSONArray == null) {
                    optJSONArray = new JSONArray();
                    playlists.put(name, optJSONArray);
                }
                int length = optJSONArray.length();
                boolean exists = false;
                // A linear scan compares each entry's "stream" field with the item's stream path
                // and stops at the first match. An entry without "stream" reads as an empty string
                // through optString.
                for (int i = 0; i < length; i++) {
                    if (Intrinsics.areEqual(optJSONArray.getJSONObject(i).optString("stream"), mediaItem.streamPath)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    Toast.makeText(musicActivity, 2131361829, 0).show();
                } else {
                    // A null art path is stored as an empty string, so every entry always carries
                    // an "art" key.
                    optJSONArray.put(new JSONObject().put("title", mediaItem.title).put("artist", mediaItem.artist).put("album", mediaItem.album).put("art", mediaItem.artPath != null ? mediaItem.artPath : "").put("stream", mediaItem.streamPath).put("durationMs", mediaItem.durationMs));
                    // The whole playlists object is written back, not only the changed playlist.
                    localStore.save(playlists);
                    // The confirmation string resource is formatted with the playlist name.
                    Toast.makeText(musicActivity, musicActivity.getString(2131361814, name), 0).show();
                }
            } else {
                Toast.makeText(musicActivity, 2131362286, 0).show();
            }
            return Unit.INSTANCE;
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    public SaveItemAction(MusicActivity musicActivity, CarSession carSession, String str) {
        super(2);
        this.activity = musicActivity;
        this.repo = carSession;
        this.playlistName = str;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(th) so that the
        // branch visibly ends.
        throw (T) thrown;
    }
}
