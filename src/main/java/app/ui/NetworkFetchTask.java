/*
 * Background network tasks chosen by kind: kinds 0 and 1 send a "start" account request carrying
 * the stored string as "email", and any other kind looks up video metadata through YouTube oEmbed.
 * Results are returned as Object, a JSONObject for account requests or a VideoDetails or null for
 * the lookup.
 */
package app.ui;

import android.net.Uri;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.video.YouTubeLinks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class NetworkFetchTask extends Lambda implements Function0 {
    public final int kind;
    /**
     * The same string serves as the email for kinds 0 and 1 and as the video URL or id for the
     * lookup.
     */
    public final String $videoId;

    public NetworkFetchTask(String str, int i) {
        super(0);
        this.kind = i;
        this.$videoId = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            JSONObject jSONObject;
            JSONObject jSONObject2;
            YouTubeLinks.Details videoDetails;
            switch (this.kind) {
                case 0:
                    // put returns the same object, so the chained call builds {"email": value} in
                    // one expression.
                    jSONObject = new JSONObject().put("email", this.$videoId);
                    Intrinsics.checkNotNullExpressionValue(jSONObject, "put(...)");
                    return Account.INSTANCE.call("start", jSONObject);
                case 1:
                    jSONObject2 = new JSONObject().put("email", this.$videoId);
                    Intrinsics.checkNotNullExpressionValue(jSONObject2, "put(...)");
                    return Account.INSTANCE.call("start", jSONObject2);
                default:
                    videoDetails = null;
                    try {
                        // Uri.encode percent-encodes the value so a full video URL can sit inside
                        // the query string.
                        String strFetchText = NetworkClient.fetchText("https://www.youtube.com/oembed?format=json&url=" + Uri.encode(this.$videoId));
                        JSONObject jSONObject3 = new JSONObject(strFetchText);
                        // optString yields an empty string rather than throwing when a field is
                        // missing, so partial metadata still builds a VideoDetails.
                        String strOptString = jSONObject3.optString("title");
                        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                        String strOptString2 = jSONObject3.optString("author_name");
                        Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
                        String strOptString3 = jSONObject3.optString("thumbnail_url");
                        Intrinsics.checkNotNullExpressionValue(strOptString3, "optString(...)");
                        videoDetails = new YouTubeLinks.Details(strOptString, strOptString2, strOptString3);
                    } catch (Exception unused) {
                    }
                    // Any failure in fetching or parsing is swallowed here, so the caller gets
                    // null instead of an exception.
                    return videoDetails;
            }
        } catch (Throwable throwable) {
            // Account-request failures, unlike the lookup, propagate unchanged through
            // sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
