/*
 * Swaps one entry of a shared ordered list with its neighbour, moving it up for kind 0 and down
 * for any other kind. It then saves the new order and rebuilds a layout from it. The list lives in
 * a PatternHolder and is replaced by a mutable copy instead of being changed in place. The order
 * is saved through AsyncScheduler.saveTileOrder before AppUtils.populateHelpList redraws the
 * layout from the holder.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import app.carlink.media.CarSession;
import app.encoding.AppUtils;
import app.media.AsyncScheduler;

import collections.CollectionUtils;
import core.Unit;
import functions.Function0;
import internal.LambdaBase;
import internal.PatternHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MoveItemAction extends LambdaBase implements Function0 {
    public final int kind;
    public final Activity activity;
    public final float offset;
    public final LinearLayout layout;
    public final PatternHolder holder;
    public final int position;

    public MoveItemAction(PatternHolder patternHolder, Activity activity, int i, LinearLayout linearLayout, float f, int i2) {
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
                PatternHolder patternHolder = this.holder;
                ArrayList movedUp = CollectionUtils.toMutableList((Collection) patternHolder.value);
                // Removing at position and inserting at position - 1 moves the item up one place.
                // For [A, B, C] and position 2, the result is [A, C, B]. Position 0 would insert
                // at -1 and throw IndexOutOfBoundsException, so callers must not offer a move up
                // from the top.
                movedUp.add(above, movedUp.remove(this.position));
                patternHolder.value = movedUp;
                List tiles = CarSession.tileIds;
                AsyncScheduler.saveTileOrder(this.activity, movedUp);
                AppUtils.populateHelpList(this.offset, patternHolder, this.activity, this.layout);
                return Unit.INSTANCE;
            default:
                int below = this.position + 1;
                PatternHolder holderDown = this.holder;
                ArrayList movedDown = CollectionUtils.toMutableList((Collection) holderDown.value);
                // Removing and then inserting at position + 1 moves the item down. For [A, B, C]
                // and position 0, removal leaves [B, C] and the insert gives [B, A, C]. For the
                // last index the insert lands past the end and throws IndexOutOfBoundsException.
                movedDown.add(below, movedDown.remove(this.position));
                holderDown.value = movedDown;
                List tileList = CarSession.tileIds;
                AsyncScheduler.saveTileOrder(this.activity, movedDown);
                AppUtils.populateHelpList(this.offset, holderDown, this.activity, this.layout);
                return Unit.INSTANCE;
        }
    }
}
