/*
 * Handles clicks on the car log screen, and the kind field picks the action. Kind 0 closes the
 * activity. Any other kind builds a plain-text report from the stored log and offers it through
 * the system share chooser. The report holds problem lines plus context lines picked for each
 * crash line, and all of them are read from one snapshot of the log. When nothing is picked, the
 * report text is built from the whole line list instead of the selection.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.obtevan.myandroidauto.carlink.CarLog;
import com.obtevan.myandroidauto.CarLogActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * kind is fixed at construction, so one instance always performs the same action. activity is both
 * the log source and the context used to finish or start the chooser.
 */
public final class CarLogClickHandler implements View.OnClickListener {
    public final int kind;
    public final CarLogActivity activity;
    public CarLogClickHandler(CarLogActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final CarLogActivity this$0 = activity;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Closing the screen is the whole of kind 0, and nothing is read or shared.
                this$0.finish();
                return;
            }
            default: {
                // The log is read once per click. Every later index refers to this one line list,
                // so indices from the separate passes below stay consistent with each other.
                String text = CarLog.INSTANCE.read(this$0);
                List logLines = SequencesKt.toList(StringsKt.lineSequence(text));

                // Lines that report a problem
                Iterator it = CollectionsKt.getIndices(logLines).iterator();
                // Collects the indices whose line passes the check for any of the four markers.
                // The break after a hit means an index is added at most once, even when several
                // markers apply to the same line.
                ArrayList indices = new ArrayList();
                while (it.hasNext()) {
                    Object index = it.next();
                    List badStates = CollectionsKt.listOf(
                            new String[]{"  crash  ", "  error  ", "  warn  ", "ERROR "}
                    );
                    for (String state : (List<String>) badStates) {
                        if (StringsKt.contains((CharSequence) logLines.get(((Number) index).intValue()), state, false)) {
                            indices.add(index);
                            break;
                        }
                    }
                }

                // The LinkedHashSet drops duplicate indices and keeps them in first-seen order.
                // For example, a crash line was already taken as a problem line, and a heap line
                // can be picked for two different crashes.
                LinkedHashSet logIndices = new LinkedHashSet(indices);

                // Lines that report a crash
                Iterator it2 = CollectionsKt.getIndices(logLines).iterator();
                // Crash lines are gathered again on their own because only they pull in extra
                // context lines. Other problem lines add nothing beyond themselves.
                ArrayList crashIndices = new ArrayList();
                while (it2.hasNext()) {
                    Object index = it2.next();
                    if (StringsKt.contains((CharSequence) logLines.get(((Number) index).intValue()), "  crash  ", false)) {
                        crashIndices.add(index);
                    }
                }

                // For each crash, also keep up to three heap reports logged before it
                for (Number crashIndex : (ArrayList<Number>) crashIndices) {
                    Iterator it3 = android.support.v4.media.session.b_2.toExclusiveRange(0, crashIndex.intValue()).iterator();
                    ArrayList matches = new ArrayList();
                    while (it3.hasNext()) {
                        Object index = it3.next();
                        if (StringsKt.contains((CharSequence) logLines.get(((Number) index).intValue()), "  info  alive, heap", false)) {
                            matches.add(index);
                        }
                    }
                    // Merging into a set means heap lines already chosen for an earlier crash are
                    // not added twice.
                    CollectionsKt.addAll(logIndices, CollectionsKt.takeLast(matches, 3));
                }

                Iterable sortedIndices = CollectionsKt.sorted(logIndices);
                // The list is pre-sized from sortedIndices and then filled with the text at each
                // index, which turns the index selection back into log lines.
                ArrayList lines = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedIndices, 10));
                for (Number index : (Iterable<Number>) sortedIndices) {
                    lines.add((String) logLines.get(index.intValue()));
                }

                // Lines are joined with newlines. An empty selection takes the first branch, so a
                // log with no marked lines still yields text from the full line list.
                String shareText1 = CollectionsKt.joinToString(
                        lines.isEmpty() ? CollectionsKt.takeLast(logLines, 300) : CollectionsKt.takeLast(lines, 200), "\n", "", "", -1, "...", null);

                // ACTION_SEND with text/plain lets any app that accepts shared text receive the
                // report. A subject and a fixed header line come before the log text.
                Intent shareIntent = new Intent("android.intent.action.SEND")
                        .setType("text/plain")
                        .putExtra("android.intent.extra.SUBJECT", "myCarConnect report")
                        .putExtra(
                                "android.intent.extra.TEXT",
                                "myCarConnect report · phone app 1.64 · car app 0.0\n\n" + shareText1
                        );

                Intrinsics.checkNotNullExpressionValue(shareIntent, "putExtra(...)");

                // The chooser wrapper makes the system show an app picker on every share, titled
                // with a string resource from the activity.
                this$0.startActivity(
                        Intent.createChooser(
                                shareIntent,
                                this$0.getString(2131361875)
                        )
                );
                return;
            }
        }
    }
}
