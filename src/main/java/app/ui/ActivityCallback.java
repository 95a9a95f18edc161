/*
 * Groups three result callbacks behind one Kotlin lambda class, chosen by id and given the owning
 * activity plus a payload whose type depends on the id. Id 0 is a one-argument callback that
 * receives the chosen clock design number. Ids 1 and above are two-argument callbacks that receive
 * a result and a Throwable, where a null Throwable means success. Each branch casts activity and
 * payload to the types it expects, so the id given at construction must match them.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import app.automotive.DropboxClient;
import com.obtevan.myandroidauto.ClockActivity;
import com.obtevan.myandroidauto.DropboxAuthActivity;
import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Result callbacks of the Dropbox sign-in, the music screen and the clock's
// design selection, selected by id.
public final class ActivityCallback extends Lambda implements Function1, Function2 {
    public final int id;
    public final Activity activity;
    public final Object payload;

    public ActivityCallback(Activity activity, Object payload, int i) {
        // Arity is 1 for id 0 and 2 otherwise, matching the invoke overload each id uses.
        super(i == 0 ? 1 : 2);
        this.id = i;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        switch (this.id) {
            default:
                // obj must be a Number; the design is written under "design" before refreshButtons
                // runs.
                int intValue = ((Number) obj).intValue();
                ClockActivity clockActivity = (ClockActivity) this.activity;
                clockActivity.getPrefs().edit().putInt("design", intValue).apply();
                clockActivity.refreshButtons();
                // markInteraction is called only when the ClockTimer held as payload is not
                // playing.
                if (!((WatchFaceView) this.payload).getPlaying()) {
                    clockActivity.markInteraction();
                }
                return Unit.INSTANCE;
        }
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        switch (this.id) {
            case 1:
                Unit unit = (Unit) obj;
                Throwable th = (Throwable) obj2;
                DropboxAuthActivity dropboxAuthActivity = (DropboxAuthActivity) this.activity;
                String string;
                // On success, the stored account name fills the message, or the literal "Dropbox"
                // when no account is stored.
                if (th == null) {
                    String account = ((DropboxClient) this.payload).prefs.getString("account", null);
                    string = dropboxAuthActivity.getString(R.string.authorized, account == null ? "Dropbox" : account);
                } else {
                    // On failure, the exception message is shown, falling back to the
                    // unknown_error string when the message is null.
                    string = th.getMessage();
                    if (string == null) {
                        string = dropboxAuthActivity.getString(R.string.unknown_error);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    }
                }
                // Duration 1 is Toast.LENGTH_LONG; the activity finishes after both success and
                // failure.
                Toast.makeText(dropboxAuthActivity, string, 1).show();
                dropboxAuthActivity.finish();
                return Unit.INSTANCE;
            default:
                Throwable error = (Throwable) obj2;
                MusicActivity musicActivity = (MusicActivity) this.activity;
                // On error, the activity stays open and shows the message, or toString when the
                // message is null; only success finishes it, after a short toast that includes the
                // selection's name.
                if (error != null) {
                    String message = error.getMessage();
                    Toast.makeText(musicActivity, message == null ? error.toString() : message, 1).show();
                } else {
                    Toast.makeText(musicActivity, musicActivity.getString(2131362213, ((ListItem) this.payload).title), 0).show();
                    musicActivity.finish();
                }
                return Unit.INSTANCE;
        }
    }
}
