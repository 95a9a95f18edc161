/*
 * Performs one of two jobs, picked by the constructor used. The car-session constructor (kind 0)
 * removes one track from a named playlist, at the index after '|' in an item id, and refreshes the
 * music activity. The login constructor (kind 1) sends a profile update of token, name and mobile
 * to the account API and saves the returned user with the token. The fields carry different
 * meanings per kind, so each branch must read them the way its constructor filled them.
 */
package app.ui;

import android.app.Activity;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.account.LoginActivity;

import app.carlink.media.CarSession;
import com.obtevan.myandroidauto.account.Account;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import com.obtevan.myandroidauto.music.Playlists;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistRemoveTask extends Lambda implements Function0 {
    public final int kind;
    public final Activity activity;
    /**
     * repo holds the item id for kind 0 and the name for kind 1; token holds the playlist name for
     * kind 0 and the token for kind 1.
     */
    public final String repo;
    public final String token;
    /**
     * Holds the CarSession for kind 0 and the mobile string for kind 1.
     */
    public final Object name;

    public PlaylistRemoveTask(CarSession carSession, String str, String str2, MusicActivity musicActivity) {
        super(0);
        this.kind = 0;
        this.name = carSession;
        this.token = str;
        this.repo = str2;
        this.activity = musicActivity;
    }

    @Override
    public final Object invoke() {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.kind) {
                case 0:
                    CarSession carSession = (CarSession) this.name;
                    String str = this.token;
                    Intrinsics.checkNotNullExpressionValue(str, "$name");
                    String itemId = this.repo;
                    // The track index follows the '|', so "pl|4" gives 4; an id without '|' is
                    // parsed whole. A non-numeric value throws NumberFormatException.
                    int parseInt = Integer.parseInt(StringsKt.substringAfter(itemId, '|', itemId));
                    Playlists localStore = carSession.playlistStore;
                    localStore.getClass();
                    JSONObject playlists = localStore.load();
                    JSONArray optJSONArray = playlists.optJSONArray(str);
                    // A missing playlist skips the write. An out-of-range index still rewrites the
                    // unchanged playlists, and the activity is refreshed either way.
                    if (optJSONArray != null) {
                        if (parseInt >= 0 && parseInt < optJSONArray.length()) {
                            // JSONArray.remove shifts later entries down by one, so the indices of
                            // following tracks change after each removal.
                            optJSONArray.remove(parseInt);
                        }
                        localStore.save(playlists);
                    }
                    MusicActivity.reload((MusicActivity) this.activity);
                    return unit;
                default:
                    JSONObject put = new JSONObject().put("token", this.token).put("name", this.repo).put("mobile", (String) this.name);
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    // The response must contain a "user" object. getJSONObject throws
                    // JSONException when it is absent, and that propagates before anything is
                    // saved.
                    JSONObject jSONObject = Account.INSTANCE.call("profile", put).getJSONObject("user");
                    Intrinsics.checkNotNull(jSONObject);
                    // The same token that was sent in the request is saved together with the
                    // returned user.
                    ((LoginActivity) this.activity).handOver(this.token, jSONObject);
                    return unit;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public PlaylistRemoveTask(String str, String str2, String str3, LoginActivity loginActivity) {
        super(0);
        this.kind = 1;
        this.token = str;
        this.repo = str2;
        this.name = str3;
        this.activity = loginActivity;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
