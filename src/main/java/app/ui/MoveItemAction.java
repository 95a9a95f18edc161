/*
 * Swaps one entry of a shared ordered list with its neighbour, moving it up for kind 0 and down
 * for any other kind. It then saves the new order and rebuilds a layout from it. The list lives in
 * a Ref.ObjectRef and is replaced by a mutable copy instead of being changed in place. The order
 * is saved through AsyncScheduler.saveTileOrder before AppUtils.populateHelpList redraws the
 * layout from the holder.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import app.encoding.AppUtils;
import app.media.AsyncScheduler;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Collection;

public final class MoveItemAction extends Lambda implements Function0 {
    public final int kind;
    public final Activity activity;
    public final float offset;
    public final LinearLayout layout;
    public final Ref.ObjectRef holder;
    public final int position;

    public MoveItemAction(Ref.ObjectRef patternHolder, Activity activity, int i, LinearLayout linearLayout, float f, int i2) {
        super(0);
        this.kind = i2;
        this.holder = patternHolder;
        this.activity = activity;
        this.position = i;
        this.layout = linearLayout;
        this.offset = f;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                int above = this.position - 1;
                Ref.ObjectRef patternHolder = this.holder;
                ArrayList movedUp = (ArrayList) CollectionsKt.toMutableList((Collection) patternHolder.element);
                // Removing at position and inserting at position - 1 moves the item up one place.
                // For [A, B, C] and position 2, the result is [A, C, B]. Position 0 would insert
                // at -1 and throw IndexOutOfBoundsException, so callers must not offer a move up
                // from the top.
                movedUp.add(above, movedUp.remove(this.position));
                patternHolder.element = movedUp;
                AsyncScheduler.saveTileOrder(this.activity, movedUp);
                AppUtils.populateHelpList(this.offset, patternHolder, this.activity, this.layout);
                return Unit.INSTANCE;
            default:
                int below = this.position + 1;
                Ref.ObjectRef holderDown = this.holder;
                ArrayList movedDown = (ArrayList) CollectionsKt.toMutableList((Collection) holderDown.element);
                // Removing and then inserting at position + 1 moves the item down. For [A, B, C]
                // and position 0, removal leaves [B, C] and the insert gives [B, A, C]. For the
                // last index the insert lands past the end and throws IndexOutOfBoundsException.
                movedDown.add(below, movedDown.remove(this.position));
                holderDown.element = movedDown;
                AsyncScheduler.saveTileOrder(this.activity, movedDown);
                AppUtils.populateHelpList(this.offset, holderDown, this.activity, this.layout);
                return Unit.INSTANCE;
        }
    }
}
