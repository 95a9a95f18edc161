/*
 * Builds a car-app search screen whose template is rebuilt from four mutable fields: query, rows,
 * loading and showError. PlaceSearchCallback is handed this screen and serves as the template's
 * search callback. Every listed place gets a RoutePreviewClick bound to that place.
 */
package app.geo;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import app.search.PlaceSearchCallback;

import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.nav.MapScreen;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * Search screen listing places. Tapping a result opens the route preview
 * for that destination.
 */
public final class SearchResultsScreen extends Screen {
    public final PlaceSearchCallback searchCallback;
    public final GpsTracker engine;
    public final MapScreen mapScreen;
    /**
     * Placed in the search box as initial text each time the template is built.
     */
    public String query = "";
    /**
     * null means no search has produced results yet, which also opens the keyboard; an empty list
     * means a search found nothing.
     */
    public List<Place> rows;
    public boolean loading;
    public boolean showError;

    public SearchResultsScreen(CarContext carContext, GpsTracker engine, MapScreen mapScreen) {
        super(carContext);
        this.engine = engine;
        this.mapScreen = mapScreen;
        this.searchCallback = new PlaceSearchCallback(this);
    }

    @Override
    public Template onGetTemplate() {
        Action headerAction = Action.BACK;
        // The keyboard opens by default only while there are no results and nothing is loading.
        boolean showKeyboardByDefault = rows == null && !this.loading;
        SearchTemplate.Builder search = new SearchTemplate.Builder(this.searchCallback)
                .setHeaderAction(headerAction)
                .setSearchHint(getCarContext().getString(R.string.title_search_results))
                .setInitialSearchText(this.query)
                .setShowKeyboardByDefault(showKeyboardByDefault);

        // While loading, no item list is set and the template shows its loading state instead.
        if (loading) {
            search.setLoading(true);
        } else {
            ItemList.Builder list = new ItemList.Builder();
            if (rows != null) {
                // Once rows exist, the error message takes precedence over both the empty and the
                // filled case.
                if (showError) {
                    list.setNoItemsMessage(getCarContext().getString(R.string.msg_search_error));
                } else if (rows.isEmpty()) {
                    list.setNoItemsMessage(getCarContext().getString(R.string.msg_no_results));
                } else {
                    // Used when the constraint service call throws; otherwise the host's list
                    // limit replaces it.
                    int max = 6;
                    try {
                        max = getCarContext().getCarService(ConstraintManager.class)
                                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
                    } catch (Exception e) {
                        // conservative default above
                    }

                    // take returns at most max places, and fewer when the list is shorter.
                    for (Place place : CollectionsKt.take(rows, max)) {
                        Row.Builder rb = new Row.Builder()
                                .setTitle(place.name);
                        String addr = place.address;
                        // Blank addresses, including whitespace-only ones, add no second text line
                        // to the row.
                        if (!StringsKt.isBlank(addr)) {
                            rb.addText(addr);
                        }

                        // Tap opens the route preview.
                        rb.setOnClickListener(new RoutePreviewClick(this, place));
                        list.addItem(rb.build());
                    }
                }
            }
            ItemList itemList = list.build();
            search.setItemList(itemList);
        }

        return search.build();
    }
}
