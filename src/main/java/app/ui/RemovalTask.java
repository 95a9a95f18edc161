/*
 * Runs one of three deletions for the music screen, chosen by kind, and then resets and refreshes
 * the activity. Kind 0 drops a whole named playlist from the playlist store. Kind 1 removes one
 * radio station by the index encoded after "station|" and rewrites the stored station list. Any
 * other kind deletes the plain files in the local folder for a Dropbox path. name serves as the
 * playlist key, the station id or the path respectively.
 */
package app.ui;

import android.content.SharedPreferences;

import com.obtevan.myandroidauto.MusicActivity;

import app.automotive.DropboxClient;
import app.carlink.media.CarSession;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import com.obtevan.myandroidauto.music.Playlists;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemovalTask extends Lambda implements Function0 {
    public final int kind;
    public final MusicActivity activity;
    public final String name;
    public final CarSession repo;

    public RemovalTask(CarSession carSession, String str, MusicActivity musicActivity, int i) {
        super(0);
        this.kind = i;
        this.repo = carSession;
        this.name = str;
        this.activity = musicActivity;
    }

    @Override
    public final Object invoke() {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.kind) {
                case 0:
                    Playlists localStore = this.repo.playlistStore;
                    String str = this.name;
                    Intrinsics.checkNotNullExpressionValue(str, "$name");
                    localStore.getClass();
                    JSONObject playlists = localStore.load();
                    // Removing an absent key changes nothing, yet the playlists are still written
                    // back.
                    playlists.remove(str);
                    localStore.save(playlists);
                    MusicActivity.reload(this.activity);
                    return unit;

                case 1:
                    // The index is the rest of the id after "station|", so "station|2" removes the
                    // third station. A non-numeric rest throws NumberFormatException, which
                    // propagates.
                    int parseInt = Integer.parseInt(StringsKt.removePrefix(this.name, "station|"));
                    CarSession carSession = this.repo;
                    ArrayList stations = (ArrayList) CollectionsKt.toMutableList(carSession.loadStations());
                    // An out-of-range index leaves the list unchanged, but it is still rewritten
                    // and the activity refreshed.
                    if (parseInt >= 0 && parseInt < stations.size()) {
                        stations.remove(parseInt);
                    }
                    SharedPreferences.Editor putString = carSession.prefs.edit();
                    // The remaining pairs are written back as {name, url} objects in order, in the
                    // same shape SaveItemAction writes, replacing the whole "stations" value.
                    ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(stations, 10));
                    Iterator it = stations.iterator();
                    while (it.hasNext()) {
                        Pair pair2 = (Pair) it.next();
                        entries.add(new JSONObject().put("name", pair2.getFirst()).put("url", pair2.getSecond()));
                    }
                    putString.putString("stations", new JSONArray(entries).toString()).apply();
                    MusicActivity.reload(this.activity);
                    return unit;

                default:
                    DropboxClient dropboxClient = this.repo.dropboxStore;
                    dropboxClient.getClass();
                    String path = this.name;
                    Intrinsics.checkNotNullParameter(path, "path");
                    // listFiles returns null when the path is not a readable directory, and
                    // nothing is deleted then. Only regular files are deleted, so subfolders stay.
                    File[] listFiles = dropboxClient.getLocalFile(path).listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                    MusicActivity.reload(this.activity);
                    return unit;

            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
