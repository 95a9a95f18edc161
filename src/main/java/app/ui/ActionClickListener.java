/*
 * Handles clicks for two unrelated buttons, picked by kind. Kind 0 checks a name, email and
 * password form on MainActivity, then either registers at once or first looks up the email on a
 * background thread. Any other kind builds a text summary of a Trip and opens a share chooser. The
 * owner and the four Object slots mean different things for each kind, so the caller must pass the
 * types that branch casts to, or onClick throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.background.DispatchRunnable;
import app.media.AsyncScheduler;
import app.trips.Trip;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Slots whose types depend on kind. For kind 0 they hold the email field, the password field,
     * the MainActivity and the AlertDialog. Otherwise they hold the date format, the Trip and two
     * strings for the share text.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;
    /**
     * For kind 0 this is the name EditText, otherwise the TripDetailActivity. It is typed as
     * KeyEvent.Callback because both views and activities implement that interface.
     */
    public final KeyEvent.Callback owner;

    public ActionClickListener(KeyEvent.Callback owner, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                EditText nameInput = (EditText) this.owner;
                EditText emailInput = (EditText) this.first;
                EditText passwordInput = (EditText) this.second;
                MainActivity activity = (MainActivity) this.third;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String name = StringsKt.trim(nameInput.getText().toString()).toString();
                String email = StringsKt.trim(emailInput.getText().toString()).toString();
                String password = StringsKt.trim(passwordInput.getText().toString()).toString();
                // An empty name or a password shorter than six characters is rejected before the
                // email is checked. For example, a five-character password shows the first toast
                // and returns.
                if (name.length() == 0 || password.length() < 6) {
                    String string = activity.getString(2131362051);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    activity.showToast(string);
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    String string2 = activity.getString(2131362042);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    activity.showToast(string2);
                    return;
                } else {
                    // If the email equals the one saved in the account preferences, ignoring case,
                    // the account is registered at once with the dialog. A stored null is treated
                    // as empty.
                    String string3 = activity.getSharedPreferences("account", 0).getString("email", "");
                    if (string3 == null) {
                        string3 = "";
                    }
                    AlertDialog dialog = (AlertDialog) this.fourth;
                    if (email.equalsIgnoreCase(string3)) {
                        Intrinsics.checkNotNull(dialog);
                        activity.registerAccount(dialog, name, email, password, null, Idle.INSTANCE);
                        return;
                    }
                    // Any other email goes through a NetworkFetchTask on a new thread.
                    // DispatchRunnable gets the activity and a LinkDialogHandler that holds the
                    // dialog and the form values.
                    new Thread(new DispatchRunnable(new NetworkFetchTask(email, 0), activity, new LinkDialogHandler(activity, dialog, name, email, password))).start();
                    return;
                }
            default:
                TripDetailActivity activity2 = (TripDetailActivity) this.owner;
                // Format arguments in order: the formatted trip start time, the two string slots,
                // the formatted distance and the formatted duration.
                Object[] objArr = {((SimpleDateFormat) this.first).format(new Date(((Trip) this.second).startAt)), (String) this.third, (String) this.fourth, AsyncScheduler.formatDistance(((Trip) this.second).distanceM), AsyncScheduler.formatDuration(((Trip) this.second).durationSeconds())};
                String string4 = activity2.getString(2131362307, objArr);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                // A text/plain SEND intent wrapped in a chooser, so the user picks the app that
                // receives the summary.
                activity2.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", string4), activity2.getString(2131361875)));
                return;
        }
    }
}
