/*
 * Bundles several unrelated deferred jobs into one Function0, chosen by kind and run on two
 * untyped operands: first is the receiver and second the input. The jobs finish a Dropbox OAuth
 * sign-in, request runtime permissions, resolve a list item to a media item, remove a video from
 * history, play an item, toggle the dashboard clock, re-resolve playback items, fetch routes,
 * search places or run a regex find. Each branch casts the operands to the types it expects, so a
 * kind paired with the wrong objects throws ClassCastException when invoked. Every failure
 * propagates unchanged through sneakyThrow.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.PhoneDashActivity;
import com.obtevan.myandroidauto.music.MusicService;

import app.automotive.DropboxClient;
import com.obtevan.myandroidauto.music.Song;
import app.carlink.media.CarSession;
import app.carlink.media.MediaItem;
import app.geo.LatLng;
import app.geo.OsrmRouter;
import app.geo.Place;
import app.geo.PlaceSearch;
import com.obtevan.myandroidauto.nav.SearchScreen;
import app.signal.MiscUtils;
import com.obtevan.myandroidauto.video.YouTubeLinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class BackgroundTask extends Lambda implements Function0 {
    public final int kind;
    /**
     * first is the object acted on and second the job's input; both are cast according to kind
     * inside invoke.
     */
    public final Object first;
    public final Object second;

    public BackgroundTask(Object obj, Object obj2, int i) {
        super(0);
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        try {
            // obj stays null unless a search loop finds a match, so the docs, dropbox and song
            // lookups yield null when no entry has the wanted id.
            Object obj = null;
            Unit unit = Unit.INSTANCE;
            Object target = this.first;
            Object argument = this.second;
            switch (this.kind) {
                case 0:
                    DropboxClient dropboxClient = (DropboxClient) target;
                    String str = (String) argument;
                    SharedPreferences sharedPreferences = dropboxClient.prefs;
                    // This is the PKCE code verifier saved when sign-in began. Without it no
                    // exchange can be made, so the branch throws IllegalStateException.
                    String string = sharedPreferences.getString("verifier", (String) null);
                    if (string != null) {
                        // Exchanges the authorization code through a form POST carrying the code,
                        // the grant type, the app key, the redirect URI and the verifier, as the
                        // OAuth 2.0 authorization-code grant with PKCE requires.
                        String response = NetworkClient.requestDropboxToken(MapsKt.mapOf(new Pair("code", str), new Pair("grant_type", "authorization_code"), new Pair("client_id", dropboxClient.getAppKey()), new Pair("redirect_uri", "mycarconnect://dropbox"), new Pair("code_verifier", string)));
                        JSONObject jSONObject = new JSONObject(response);
                        // Stores both tokens and an expiry time in epoch milliseconds. The time
                        // comes from expires_in seconds, 14400 if absent, and is moved one minute
                        // earlier: with 14400 the value is now + 14,400,000 - 60,000 ms. The
                        // verifier is removed because it serves a single exchange.
                        sharedPreferences.edit().putString("refresh", jSONObject.getString("refresh_token")).putString("access", jSONObject.getString("access_token")).putLong("expires", ((jSONObject.optLong("expires_in", 14400) * 1000) + System.currentTimeMillis()) - 60000).remove("verifier").apply();
                        try {
                            // The account lookup is best effort. Any exception is swallowed, so
                            // sign-in still succeeds when the account name cannot be read.
                            JSONObject account = new JSONObject(dropboxClient.callApi("users/get_current_account", (JSONObject) null));
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            JSONObject optJSONObject = account.optJSONObject("name");
                            String displayName;
                            // Uses name.display_name when a name object exists. It falls back to
                            // the email only when there is no name object, because optString never
                            // returns null.
                            edit.putString("account", (optJSONObject == null || (displayName = optJSONObject.optString("display_name")) == null) ? account.optString("email") : displayName).apply();
                        } catch (Exception unused) {
                        }
                        return unit;
                    }
                    throw new IllegalStateException("Sign-in was not started".toString());

                case 1:
                    MainActivity mainActivity = (MainActivity) target;
                    String[] strArr = new String[0];
                    // Requests the listed permissions with request code 42; the result comes back
                    // through the activity's permission callback.
                    mainActivity.requestPermissions((String[]) ((ArrayList) argument).toArray(strArr), 42);
                    return unit;

                case 2:
                    ListItem listItem = (ListItem) argument;
                    CarSession carSession = (CarSession) target;
                    JSONObject itemJson = listItem.json;
                    String optString = itemJson.optString("id");
                    Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                    // The id is split at '|' into a source and a suffix. For
                    // "playlist/Road%20Trip|3" the source is "playlist/Road%20Trip" and the suffix
                    // is "3". An id with no '|' gets an empty source and is rejected below.
                    String suffix = StringsKt.substringAfter(optString, '|', optString);
                    String source = StringsKt.substringBefore(optString, '|', "");
                    // The live radio entry and ids without a source have no media item, so null is
                    // returned.
                    if (optString.equals("radio|live") || source.length() == 0) {
                        return null;
                    }
                    boolean isPlaylist = StringsKt.startsWith(source, "playlist/", false);
                    if (isPlaylist) {
                        String playlistPath = StringsKt.removePrefix(source, "playlist/");
                        String decode = Uri.decode(playlistPath);
                        Intrinsics.checkNotNullExpressionValue(decode, "decode(...)");
                        // The playlist part is URL-decoded before lookup, so "Road%20Trip" is
                        // looked up as "Road Trip".
                        List tracks = carSession.playlistStore.tracks(decode);
                        Integer index = StringsKt.toIntOrNull(suffix);
                        // A non-numeric suffix becomes index -1 before the lookup with getOrNull.
                        int intValue = index != null ? index.intValue() : -1;
                        return (MediaItem) CollectionsKt.getOrNull(tracks, intValue);
                    } else if (source.equals("docs") || StringsKt.startsWith(source, "docs/", false)) {
                        // Document and Dropbox entries are matched on the full id, including the
                        // source part, not on the suffix alone.
                        List listDocuments = carSession.listDocuments(source);
                        Iterator docIterator = listDocuments.iterator();
                        while (docIterator.hasNext()) {
                            Object doc = docIterator.next();
                            if (Intrinsics.areEqual(((MediaItem) doc).id, optString)) {
                                obj = doc;
                                break;
                            }
                        }
                        return (MediaItem) obj;
                    } else if (source.equals("dropbox") || StringsKt.startsWith(source, "dropbox/", false)) {
                        List listDropbox = carSession.listDropbox(source);
                        Iterator dropboxIterator = listDropbox.iterator();
                        while (dropboxIterator.hasNext()) {
                            Object entry = dropboxIterator.next();
                            if (Intrinsics.areEqual(((MediaItem) entry).id, optString)) {
                                obj = entry;
                                break;
                            }
                        }
                        return (MediaItem) obj;
                    } else {
                        // Any other source is treated as a song list keyed by a numeric suffix. A
                        // non-numeric suffix or an unknown song id returns null, and a found entry
                        // is converted with CarSession.songItem.
                        Long songId = StringsKt.toLongOrNull(suffix);
                        if (songId != null) {
                            long longValue = songId.longValue();
                            Iterator songIterator = carSession.listSongs(source).iterator();
                            while (songIterator.hasNext()) {
                                Object song = songIterator.next();
                                if (((Song) song).id == longValue) {
                                    obj = song;
                                    break;
                                }
                            }
                            Song routeSuggestion = (Song) obj;
                            if (routeSuggestion != null) {
                                return CarSession.songItem(source, routeSuggestion);
                            }
                        }
                        return null;
                    }
                case 3:
                    // Strips the "yt|" prefix to get the raw video id that history entries store.
                    String videoId = StringsKt.removePrefix((String) argument, "yt|");
                    MusicActivity musicActivity = (MusicActivity) target;
                    Intrinsics.checkNotNullParameter(musicActivity, "context");
                    ArrayList history = YouTubeLinks.getHistory(musicActivity);
                    ArrayList arrayList = new ArrayList();
                    // Every history entry with a different id is kept, so all entries for this
                    // video are removed, duplicates included.
                    for (Object historyEntry : history) {
                        if (!Intrinsics.areEqual(((JSONObject) historyEntry).optString("id"), videoId)) {
                            arrayList.add(historyEntry);
                        }
                    }
                    YouTubeLinks.saveHistory(musicActivity, arrayList);
                    Map removedMap = YouTubeLinks.getRemovedMap(musicActivity);
                    Long now = Long.valueOf(System.currentTimeMillis());
                    Pair removal = new Pair(videoId, now);
                    Map updated;
                    // A removal timestamp is recorded under the video id and replaces any earlier
                    // one. A non-empty map is copied into a LinkedHashMap rather than changed in
                    // place, which keeps its insertion order.
                    if (removedMap.isEmpty()) {
                        updated = MapsKt.mapOf(removal);
                    } else {
                        LinkedHashMap copy = new LinkedHashMap(removedMap);
                        copy.put(videoId, now);
                        updated = copy;
                    }
                    YouTubeLinks.saveRemoved(musicActivity, updated);
                    // Sync starts only after both the trimmed history and the removal map are
                    // saved.
                    YouTubeLinks.startSync(musicActivity);
                    musicActivity.lastLoadedId = null;
                    musicActivity.refreshContent();
                    return unit;

                case 4:
                    String itemId = ((JSONObject) argument).optString("id");
                    Intrinsics.checkNotNullExpressionValue(itemId, "optString(...)");
                    ((CarSession) target).playItem(itemId);
                    return unit;

                case 5:
                    PhoneDashActivity phoneDashActivity = (PhoneDashActivity) target;
                    WatchFaceView watchFaceView = phoneDashActivity.clock;
                    if (watchFaceView != null) {
                        // Flips the clock's playing flag and persists the new value under
                        // "dashPlaying". A missing clock, before or after the toggle, throws an
                        // uninitialized-property exception named "clock".
                        watchFaceView.setPlaying(!watchFaceView.getPlaying());
                        SharedPreferences.Editor dashEditor = ((SharedPreferences) argument).edit();
                        WatchFaceView clockView = phoneDashActivity.clock;
                        if (clockView != null) {
                            dashEditor.putBoolean("dashPlaying", clockView.getPlaying()).apply();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("clock");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("clock");
                        throw null;
                    }
                    return unit;

                case 6:
                    ArrayList found = new ArrayList();
                    // Looks up each playback item's media id in the service and keeps the matches
                    // in the original order. Items the service does not find are dropped from the
                    // returned mutable list.
                    UnmodifiableListIterator iterator = ((ImmutableList) target).listIterator(0);
                    while (iterator.hasNext()) {
                        String mediaId = ((androidx.media3.common.MediaItem) iterator.next()).mediaId;
                        Intrinsics.checkNotNullExpressionValue(mediaId, "mediaId");
                        androidx.media3.common.MediaItem findItemById = MusicService.findItemById((MusicService) argument, mediaId);
                        if (findItemById != null) {
                            found.add(findItemById);
                        }
                    }
                    return CollectionsKt.toMutableList(found);

                case 7:
                    // Fetches routes from the start point to the place's location, passing null as
                    // the third point.
                    return OsrmRouter.fetchRoutes((LatLng) target, ((Place) argument).location, (Float) null, true);

                case 8:
                    String query = (String) argument;
                    // Searches for the query near the location held by the screen's engine.
                    return PlaceSearch.searchAll(query, ((SearchScreen) target).getEngine().getLocation());

                case 9:
                    String input = (String) argument;
                    Regex patternHolder = (Regex) target;
                    patternHolder.getClass();
                    Intrinsics.checkNotNullParameter(input, "input");
                    Matcher matcher = patternHolder.toPattern().matcher(input);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    // Runs a find from index 0 with the holder's compiled pattern and returns
                    // whatever findMatch gives.
                    return MiscUtils.findMatch(matcher, 0, input);

                default:
                    Activity activity = (Activity) target;
                    String[] emptyArray = new String[0];
                    // Same permission request and code as kind 1, but for any Activity.
                    activity.requestPermissions((String[]) ((ArrayList) argument).toArray(emptyArray), 42);
                    return unit;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Shortcut for the place-search job: it fixes kind to 8, stores the query as the input and the
     * screen as the receiver.
     */
    public BackgroundTask(String str, SearchScreen searchResultsScreen) {
        super(0);
        this.kind = 8;
        this.second = str;
        this.first = searchResultsScreen;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
