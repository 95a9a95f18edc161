/*
 * Routes edits from four different text fields to one action each, choosing the action by the kind
 * given at construction and acting only after an edit has been applied. Kind 0 debounces
 * actionHandler on a MusicActivity, kind 1 may refresh a NavActivity's results, and kind 2 saves
 * the text into SharedPreferences. Every other kind reloads a TripsActivity list. The target must
 * match the kind, otherwise the cast in afterTextChanged throws ClassCastException.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

import com.obtevan.myandroidauto.MusicActivity;
import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.trips.TripsActivity;

import kotlin.text.StringsKt;

public final class ActionTextWatcher implements TextWatcher {

    /**
     * Selects the branch in afterTextChanged; 0, 1 and 2 each have their own case, and any other
     * value, including a negative one, means the trips list.
     */
    public final int kind;
    /**
     * The object acted on; its required runtime type depends on kind.
     */
    public final Object target;

    public ActionTextWatcher(
            int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    /**
     * Left empty, as onTextChanged is too, because all the work happens in afterTextChanged once
     * the edit is in place.
     */
    @Override
    public void beforeTextChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    // Per-kind change callbacks; none of them does anything
    private void beforeMusicQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void onMusicQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void beforeNavQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void onNavQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void beforeAreaChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void onAreaChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void beforeTripsQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    private void onTripsQueryChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    @Override
    public void onTextChanged(
            CharSequence ignore0, int ignore1, int ignore2, int ignore3) {
    }
    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 0 -> {
                MusicActivity activity = (MusicActivity) target;
                // Cancelling before reposting means a burst of edits runs actionHandler only once,
                // 300 ms after the last edit.
                activity.handler.removeCallbacks(activity.getDispatchRunnable());
                activity.handler.postDelayed(activity.getDispatchRunnable(), 300);
            }
            case 1 -> {
                NavActivity activity = (NavActivity) target;
                // Refreshes only when s is null or StringsKt.isBlank accepts it, and never while
                // activity.searching is set.
                if (s == null || StringsKt.isBlank(s)) {
                    if (!activity.searching) {
                        activity.refreshResults(false);
                    }
                }
            }
            case 2 -> {
                SharedPreferences.Editor prefsPutStringEditor
                        = ((SharedPreferences) target).edit();
                String sVar = null;
                if (s != null) {
                    String string = s.toString();
                    sVar = (string == null)
                            ? null : StringsKt.trim(string).toString();
                }
                // A null Editable ends up stored as an empty string, so the area key is written on
                // every edit.
                if (sVar == null) {
                    sVar = "";
                }
                prefsPutStringEditor.putString("area", sVar)
                        .apply();
            }
            // Every kind other than 0, 1 and 2 lands here, not just 3.
            default -> {
                TripsActivity activity = (TripsActivity) target;
                activity.updateList();
            }
        }
    }
}
