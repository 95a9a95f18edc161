/*
 * Collects a sequence into a list by drawing each element once from a single iterator.
 */
package app.sequence;

import android.support.v4.media.session.MiscUtils;
import kotlin.collections.EmptyList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SequenceUtils extends SequenceBase {
    public static List toList(Sequence arg) {
        Iterator iter = arg.iterator();
        // Empty input returns the shared EmptyList and one element returns a singleton list; only
        // inputs with two or more elements get a new ArrayList.
        if (!iter.hasNext()) {
            return EmptyList.INSTANCE;
        } else {
            Object first = iter.next();
            if (!iter.hasNext()) {
                return MiscUtils.singletonListOf(first);
            } else {
                ArrayList dest = new ArrayList();
                dest.add(first);

                while (iter.hasNext()) {
                    Object next = iter.next();
                    dest.add(next);
                }

                return dest;
            }
        }
    }
}
