/*
 * Drives a car-host search template through three states: before any search, loading, and showing
 * results or a message. Typed text is kept in query so each template rebuild keeps it. Submitting
 * calls search, which marks the screen as loading, runs engine.search through Io, and on the main
 * thread stores the outcome and calls invalidate so the host asks onGetTemplate again. Tapping a
 * result row pushes a RoutePreviewScreen for that place, passing on the same engine and map
 * screen.
 */
package com.obtevan.myandroidauto.nav

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.onMain

/** Place search: keyboard entry, then a list of results that opens a route preview. */
class SearchScreen(
    carContext: CarContext,
    val engine: NavEngine,
    private val mapScreen: MapScreen,
) : Screen(carContext) {

    private var query = ""
    /**
     * Null only before the first search and while one runs; a finished search always leaves a
     * list, empty on failure or no matches, so the keyboard opens by default only before the first
     * search.
     */
    private var results: List<Place>? = null
    private var searching = false
    private var failed = false

    private val callback = object : SearchTemplate.SearchCallback {
        override fun onSearchTextChanged(searchText: String) {
            query = searchText
        }

        override fun onSearchSubmitted(searchText: String) {
            query = searchText
            search(searchText)
        }
    }

    private fun search(text: String) {
        if (text.isBlank()) return
        searching = true
        failed = false
        results = null
        invalidate()
        val job = Io.run { engine.search(text) }
        job.onMain(carContext) { list, error ->
            searching = false
            // An error still leaves results as an empty list, so onGetTemplate reaches the failed
            // branch, which it checks before checking for emptiness.
            failed = error != null
            results = list ?: emptyList()
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        val builder = SearchTemplate.Builder(callback)
            .setHeaderAction(Action.BACK)
            .setSearchHint(carContext.getString(R.string.where_to))
            .setInitialSearchText(query)
            .setShowKeyboardByDefault(results == null && !searching)
        if (searching) return builder.setLoading(true).build()

        val list = ItemList.Builder()
        val found = results
        if (found != null) {
            if (failed) {
                list.setNoItemsMessage(carContext.getString(R.string.search_failed))
            } else if (found.isEmpty()) {
                list.setNoItemsMessage(carContext.getString(R.string.no_places))
            } else {
                // Rows beyond the host's list limit are dropped; with a limit of 6 and 10 places,
                // only the first 6 are shown.
                for (place in found.take(maxRows())) {
                    val row = Row.Builder().setTitle(place.name)
                    if (place.address.isNotBlank()) row.addText(place.address)
                    row.setOnClickListener {
                        screenManager.push(RoutePreviewScreen(carContext, engine, mapScreen, place))
                    }
                    list.addItem(row.build())
                }
            }
        }
        return builder.setItemList(list.build()).build()
    }

    /** The host's list length limit, or 6 if it can't be queried. */
    private fun maxRows(): Int = try {
        carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
    } catch (_: Exception) {
        6
    }
}
