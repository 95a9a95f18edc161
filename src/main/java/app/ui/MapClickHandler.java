/*
 * On each click, stores CarSession.tileIds in state.element, saves that list through
 * AsyncScheduler.saveList, then rebuilds the help list in container with
 * AppUtils.populateHelpList. state.element is set before populateHelpList receives state.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import app.encoding.AppUtils;
import app.media.AsyncScheduler;
import app.carlink.media.CarSession;

import kotlin.jvm.internal.Ref;

public final class MapClickHandler implements View.OnClickListener {
    public final Ref.ObjectRef state;
    public final Activity activity;
    public final LinearLayout container;
    /**
     * Passed unchanged to populateHelpList on every click.
     */
    public final float density;

    public MapClickHandler(final float density, final Ref.ObjectRef state,
            final Activity activity, final LinearLayout container) {
        this.state = state;
        this.activity = activity;
        this.container = container;
        this.density = density;
    }

    @Override
    public final void onClick(final View view) {
        Ref.ObjectRef state = this.state;
        Activity activity = this.activity;
        LinearLayout container = this.container;

        List tileIds = CarSession.tileIds;
        state.element = tileIds;
        AsyncScheduler.saveList(activity, tileIds);

        AppUtils.populateHelpList(density, state, activity, container);
    }
}
