/*
 * Serves as callbacks for a music activity and dispatches on kind. In the two-argument form, kind
 * 0 reloads the content when the last loaded id is "youtube", and any other kind shows a long
 * toast with an error text and resets the activity. The one-argument form extracts an 11-character
 * video id from a pasted link or a bare id. It then hands the activity a playable list item whose
 * id is "yt|" followed by that id.
 */
package app.ui;

import android.widget.Toast;

import com.obtevan.myandroidauto.MusicActivity;

import app.signal.MiscUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class YoutubeLinkHandler extends Lambda implements Function2, Function1 {
    public final int kind;
    public final MusicActivity activity;

    public YoutubeLinkHandler(MusicActivity musicActivity, int i) {
        super(2);
        this.kind = i;
        this.activity = musicActivity;
    }

    @Override
    public Object invoke(Object obj, Object serializable) {
        Integer num;
        switch (this.kind) {
            case 0:
                Unit unit = (Unit) obj;
                Throwable th = (Throwable) serializable;
                MusicActivity musicActivity = activity;
                // Nothing happens unless the last loaded id is exactly "youtube". In that case the
                // id is cleared before refreshContent runs.
                if (Intrinsics.areEqual(musicActivity.lastLoadedId, "youtube")) {
                    musicActivity.lastLoadedId = null;
                    musicActivity.refreshContent();
                }
                return Unit.INSTANCE;
            default:
                num = (Integer) obj;
                Throwable error = (Throwable) serializable;
                MusicActivity host = activity;
                // The throwable's message is preferred. When the error is null or has no message,
                // a string resource is formatted with the code instead, and a null code is
                // formatted as 0.
                String message = error != null ? error.getMessage() : null;
                if (message == null) {
                    message = host.getString(2131361938, Integer.valueOf(num != null ? num.intValue() : 0));
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(host, message, 1).show();
                MusicActivity.reload(host);
                return Unit.INSTANCE;
        }
    }

    @Override
    public Object invoke(Object obj) {
        try {
            String link = (String) obj;
            Intrinsics.checkNotNullParameter(link, "link");
            String trimmed = StringsKt.trim(link).toString();
            // The capture group takes the 11 id characters that follow "v=" after ? or &,
            // "youtu.be/", or a /shorts/, /embed/, /live/ or /v/ segment. For
            // "watch?v=abcdefghijk&t=5" the group is "abcdefghijk". findMatch searches from index
            // 0, so the first match wins.
            Pattern compile = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            Intrinsics.checkNotNullParameter(trimmed, "input");
            Matcher matcher = compile.matcher(trimmed);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            MatchResult match = MiscUtils.findMatch(matcher, 0, trimmed);
            String captureString;
            if (match != null) {
                captureString = match.getGroupValues().get(1);
            } else {
                // As a fallback, the whole trimmed input must be exactly 11 id characters because
                // matches() is used, not find(). A bare "abcdefghijk" is accepted, but a
                // 12-character token is not.
                Pattern idPattern = Pattern.compile("[A-Za-z0-9_-]{11}");
                Intrinsics.checkNotNullExpressionValue(idPattern, "compile(...)");
                if (idPattern.matcher(trimmed).matches()) {
                    captureString = trimmed;
                } else {
                    captureString = null;
                }
            }
            MusicActivity musicActivity = activity;
            // If neither pattern matched, a short toast is shown and nothing is opened.
            if (captureString == null) {
                Toast.makeText(musicActivity, 2131362335, 0).show();
            } else {
                JSONObject put = new JSONObject().put("id", "yt|".concat(captureString)).put("playable", true);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                // The untrimmed link is passed as the item's first field, while the JSON carries
                // the "yt|"-prefixed id and the playable flag.
                musicActivity.handleItemClick(new ListItem(link, "", 2131099758, put, null));
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
