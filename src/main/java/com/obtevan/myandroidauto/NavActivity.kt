package com.obtevan.myandroidauto

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.MapsLink
import com.obtevan.myandroidauto.nav.NavEngine
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.nav.Places
import com.obtevan.myandroidauto.trips.LocationAsk

import java.util.Locale

/**
 * Navigation screen: map, place search, favourites and route preview, all
 * laid over the session's [NavEngine].
 */
class NavActivity : LinkedActivity() {

    private lateinit var query: EditText
    private lateinit var status: TextView
    private lateinit var results: ListView
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private lateinit var actions: View

    private var engine: NavEngine? = null
    private var searching = false
    private var finding = false
    private var openedPlace = false
    private val navListener = NavEngine.Listener { refresh() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_nav)
        AppHeader.attach(this)

        query = findViewById(R.id.query)
        map = findViewById(R.id.map)
        findViewById<View>(R.id.paste).setOnClickListener { pasteAndSearch() }
        // Optional area that scopes free-text searches; remembered between visits.
        area = findViewById(R.id.area)
        // Same "nav" preferences file as the saved and recent place lists.
        val areaPrefs = getSharedPreferences("nav", MODE_PRIVATE)
        area.setText(areaPrefs.getString(AREA_PREF, ""))
        area.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Written on every change, so the area survives even if the screen is killed.
                areaPrefs.edit().putString(AREA_PREF, s?.toString().orEmpty()).apply()
            }
        })
        // One pill-shaped chip of the row above the map.
        fun chip(text: CharSequence, bg: Int = R.drawable.pill_quiet, onClick: () -> Unit) =
            Button(this).apply {
                this.text = text
                isAllCaps = false
                textSize = 14f
                setTextColor(getColor(R.color.text))
                setBackgroundResource(bg)
                // Both the TextView and View minimums are cleared so the fixed 40 dp height is not
                // raised by the button style.
                minHeight = 0
                minimumHeight = 0
                setPadding(dp(16), dp(8), dp(16), dp(8))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40),
                ).apply { marginEnd = dp(8) }
                setOnClickListener { onClick() }
            }
        val nearbyRow = findViewById<LinearLayout>(R.id.nearbyRow)
        // "Add favourite" leads the row.
        nearbyRow.addView(chip(getString(R.string.fav_add_chip), R.drawable.pill_accent) {
            editFavourite(FavDraft())
        })
        // Then the favourites list, then the nearby-POI searches.
        nearbyRow.addView(chip(getString(R.string.fav_chip)) { showPlaces(true) })
        findViewById<View>(R.id.pinCancel).setOnClickListener { endPin(null) }
        findViewById<View>(R.id.pinSet).setOnClickListener {
            // Reads the map centre at tap time, under the fixed centre pin.
            endPin(map.renderer.center)
        }
        Places.NEARBY_KINDS.forEach { (label, word, tag) ->
            nearbyRow.addView(chip(label) { nearby(word, tag, label) })
        }
        // Share-ETA only means something mid-trip.
        findViewById<View>(R.id.shareEta).setOnClickListener { shareEta() }
        status = findViewById(R.id.status)
        results = findViewById(R.id.results)
        actions = findViewById(R.id.actions)
        primary = findViewById(R.id.primary)
        secondary = findViewById(R.id.secondary)

        findViewById<View>(R.id.back).setOnClickListener { leave() }
        findViewById<View>(R.id.go).setOnClickListener { search() }
        query.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_SEARCH ||
                event?.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                if (event == null || event.action == KeyEvent.ACTION_DOWN) search()
                true
            } else false
        }
        primary.setOnClickListener {
            val e = engine ?: return@setOnClickListener
            when {
                // Stopping keeps the user on this screen; starting leaves it.
                e.navigating -> { e.stopNavigation(); refresh() }
                // GO starts driving and leaves this screen.
                e.route != null -> { e.startNavigation(); finish() }
                else -> refresh()
            }
        }
        secondary.setOnClickListener {
            engine?.clearPreview()
            // Forget the fitted route so the next preview is fitted again.
            fitRoute = null
            refresh()
            // Re-show the place list so another spot can be picked.
            showPlaces()
        }

        query.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Clearing the box brings back the place list, except while a search is replacing
                // it.
                if (s.isNullOrBlank() && !searching) showPlaces()
            }
        })

        // Panning takes manual control back so the camera stops following.
        map.setOnUserPan { following = false }
    }

    override fun onLinked() {
        val e = session?.nav
        engine = e
        e?.addListener(navListener)
        // Opened on a place: preview it once.
        if (intent.hasExtra(EXTRA_LAT) && !openedPlace) {
            openedPlace = true
            val place = org.json.JSONObject()
                .put("name", intent.getStringExtra(EXTRA_NAME) ?: "")
                .put("lat", intent.getDoubleExtra(EXTRA_LAT, 0.0))
                .put("lon", intent.getDoubleExtra(EXTRA_LON, 0.0))
            choose(place)
        } else if (results.visibility != View.VISIBLE) showPlaces()
    }

    /** Saved and recent places. */
    private val placePrefs by lazy { getSharedPreferences("nav", MODE_PRIVATE) }

    // --- Place lists: favourites get a star icon, recent places a clock.

    private fun placeList(key: String): MutableList<org.json.JSONObject> {
        val arr = try {
            // A corrupt stored list reads as empty instead of failing.
            org.json.JSONArray(placePrefs.getString(key, "[]"))
        } catch (_: Exception) { org.json.JSONArray() }
        return (0 until arr.length()).map { arr.getJSONObject(it) }.toMutableList()
    }

    private fun savePlaceList(key: String, list: List<org.json.JSONObject>) {
        placePrefs.edit().putString(key, org.json.JSONArray(list).toString()).apply()
    }

    /** Same spot, give or take ~1 m — stops the same pick piling duplicates. */
    private fun samePlace(a: org.json.JSONObject, b: org.json.JSONObject): Boolean =
        kotlin.math.abs(a.optDouble("lat") - b.optDouble("lat")) < 1e-5 &&
            kotlin.math.abs(a.optDouble("lon") - b.optDouble("lon")) < 1e-5

    private fun remember(place: org.json.JSONObject) {
        // Drop any older entry for the same spot, then put this one first and keep at most 10.
        val list = placeList("recent").filterNot { samePlace(it, place) }.toMutableList()
        list.add(0, place)
        savePlaceList("recent", list.take(10))
    }

    /**
     * Empty state: favourites up top, recent places below (minus those
     * already saved); one tap drives there, a long-press opens the place
     * menu. [favouritesOnly] shows the favourites alone.
     */
    private fun showPlaces(favouritesOnly: Boolean = false) {
        val favs = placeList("saved")
        if (favouritesOnly) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(query.windowToken, 0)
            if (favs.isEmpty()) Toast.makeText(
                this, R.string.fav_none, Toast.LENGTH_SHORT,
            ).show()
        }
        // A recent place already saved as a favourite is listed only once, as the favourite.
        val recent = if (favouritesOnly) emptyList() else
            placeList("recent").filter { r -> favs.none { samePlace(it, r) } }
        val rows = ArrayList<Row>()
        // Favourites show the short name as title and the long name (one
        // line) below it.
        favs.forEach {
            val long = it.optString("long").replace('\n', ' ').trim()
            val name = it.optString("name")
            rows += Row(name, if (long.isEmpty()) getString(R.string.saved_place) else long,
                        null, R.drawable.ic_star, it) { r -> placeMenu(r) }
        }
        recent.forEach {
            rows += Row(it.optString("name"), getString(R.string.recent_place),
                        null, R.drawable.ic_history, it) { r -> placeMenu(r) }
        }
        // With nothing saved or recent the list is hidden rather than shown empty.
        if (rows.isEmpty()) { results.visibility = View.GONE; return }
        results.visibility = View.VISIBLE
        results.adapter = RowAdapter(rows)
        results.onItemClickListener = AdapterView.OnItemClickListener { _, _, p, _ ->
            choose(rows[p].data) }
        results.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, p, _ ->
            placeMenu(rows[p]); true
        }
    }

    /** Go, edit/save, remove/forget, and reorder a saved place. */
    private fun placeMenu(row: Row) {
        val list = placeList("saved")
        val fav = list.firstOrNull { samePlace(it, row.data) }
        // -1 when the place is not saved.
        val at = list.indexOfFirst { samePlace(it, row.data) }
        val actions = if (fav != null) {
            // Saved places can also be edited and moved up or down.
            arrayOf(
                getString(R.string.fav_go),
                getString(R.string.fav_edit_action),
                getString(R.string.fav_remove),
                getString(R.string.fav_up),
                getString(R.string.fav_down),
            )
        } else arrayOf(getString(R.string.fav_go), getString(R.string.fav_save_this),
                       getString(R.string.forget_place))
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(row.title)
            .setItems(actions) { _, which ->
                when {
                    // Drives to the stored favourite so an edited spot is used rather than the
                    // row's copy.
                    which == 0 -> choose(fav ?: row.data)
                    which == 1 && fav != null -> editFavourite(FavDraft(
                        fav.optString("name"), fav.optString("long"),
                        fav.optDouble("lat"), fav.optDouble("lon"), editing = fav))
                    // Saving a recent place starts with an empty long name.
                    which == 1 -> editFavourite(FavDraft(row.data.optString("name"), "",
                        row.data.optDouble("lat"), row.data.optDouble("lon")))
                    // Up and down only exist in the five-item favourite menu; index 2 is remove
                    // for a favourite and forget for a recent place.
                    which >= 3 -> {
                        // At either end the target is out of range and nothing moves; a place not
                        // in the saved list has at = -1 and is skipped.
                        val to = if (which == 3) at - 1 else at + 1
                        if (at >= 0 && to in list.indices) {
                            java.util.Collections.swap(list, at, to)
                            savePlaceList("saved", list)
                        }
                        showPlaces()
                    }
                    fav != null -> {
                        savePlaceList("saved", list.filterNot { samePlace(it, row.data) })
                        showPlaces()
                    }
                    else -> {
                        savePlaceList("recent",
                            placeList("recent").filterNot { samePlace(it, row.data) })
                        showPlaces()
                    }
                }
            }
            .show()
    }

    /** Mutable working copy of a favourite while its sheet is open. */
    private class FavDraft(
        var short: String = "",
        var long: String = "",
        var lat: Double = Double.NaN,
        var lon: Double = Double.NaN,
        val editing: org.json.JSONObject? = null,
    ) {
        /**
         * NaN marks "no spot"; NaN never equals itself, so isNaN is the only test.
         */
        val hasSpot get() = !lat.isNaN() && !lon.isNaN()
    }

    /**
     * The favourites editor — short name, long name (the address, box
     * grows), and the exact spot. "Use my location" reads the GPS fix,
     * "Point on map" drops a pin on the live map and brings the sheet back.
     * Save replaces the favourite being edited, or one at the same spot.
     */
    private fun editFavourite(draft: FavDraft) {
        val pad = dp(20)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, 0)
        }
        val shortF = EditText(this).apply {
            hint = getString(R.string.fav_short_hint); setText(draft.short)
            setSingleLine(); inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val longF = EditText(this).apply {
            hint = getString(R.string.fav_long_hint); setText(draft.long)
            minLines = 2; maxLines = 5; gravity = Gravity.TOP or Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        fun showSpot(f: EditText, d: FavDraft) = f.setText(
            if (d.hasSpot) "%.6f, %.6f".format(Locale.US, d.lat, d.lon) else "")
        fun spotButton(label: Int, px: Int) = Button(this).apply {
            text = getString(label); isAllCaps = false
            setTextColor(getColor(R.color.text)); setBackgroundResource(px)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48),
            ).apply { topMargin = dp(8) }
        }
        val coordsF = EditText(this).apply {
            // Editable: coordinates may also be typed in by hand.
            hint = getString(R.string.fav_coords_hint); setSingleLine()
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            textSize = 15f
            showSpot(this, draft)
        }
        val here = spotButton(R.string.fav_use_current, R.drawable.pill_quiet)
        val pin = spotButton(R.string.fav_use_pin, R.drawable.pill_quiet)
        // The coordinates box decides the spot; an empty box clears it,
        // unreadable coordinates return false.
        fun keep(): Boolean {
            draft.short = shortF.text.toString().trim()
            draft.long = longF.text.toString().trim()
            val typed = coordsF.text.toString().trim()
            if (typed.isEmpty()) {
                draft.lat = Double.NaN; draft.lon = Double.NaN
                return true
            }
            // Text still showing the draft's own spot keeps that spot as written, lat first.
            if (draft.hasSpot && typed == "%.6f, %.6f".format(Locale.US, draft.lat, draft.lon))
                return true
            // Unreadable text returns before the spot is touched, so the draft keeps its previous
            // spot.
            val spot = typedSpot(typed) ?: return false
            draft.lat = spot.lat; draft.lon = spot.lon
            return true
        }
        content.addView(shortF)
        content.addView(longF)
        content.addView(coordsF)
        content.addView(here)
        content.addView(pin)
        val dialog = AlertDialog.Builder(
            this, android.R.style.Theme_DeviceDefault_Dialog_Alert,
        ).setTitle(if (draft.editing != null) R.string.fav_edit else R.string.fav_new)
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton(R.string.fav_save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        here.setOnClickListener {
            // Takes the current GPS fix.
            val loc = engine?.location
            if (loc == null) {
                Toast.makeText(this, R.string.waiting_for_gps,
                               Toast.LENGTH_SHORT).show()
            } else { draft.lat = loc.lat; draft.lon = loc.lon; showSpot(coordsF, draft) }
        }
        pin.setOnClickListener {
            // Hide the sheet only — `draft` survives, so re-editing after
            // the pin reopens with the chosen spot and the typed names.
            keep()
            dialog.dismiss()
            startPin(draft)
        }
        dialog.setOnShowListener {
            // Replaces the dialog's own click handling, so the sheet closes only through the
            // explicit dismiss in the success branch.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                when {
                    !keep() ->
                        Toast.makeText(this, R.string.fav_bad_coords, Toast.LENGTH_LONG).show()
                    // The un-driveable cases, said in plain words.
                    draft.short.isEmpty() ->
                        Toast.makeText(this, R.string.fav_need_short, Toast.LENGTH_SHORT).show()
                    !draft.hasSpot ->
                        Toast.makeText(this, R.string.fav_need_spot, Toast.LENGTH_SHORT).show()
                    else -> {
                        val fav = org.json.JSONObject().put("name", draft.short)
                            .put("long", draft.long).put("lat", draft.lat).put("lon", draft.lon)
                        val edited = draft.editing
                        // The saved entry goes first; the one being edited and any other at the
                        // new spot are dropped, so editing also moves a favourite to the top.
                        savePlaceList("saved", listOf(fav) + placeList("saved").filterNot {
                            (edited != null && samePlace(it, edited)) ||
                                samePlace(it, fav)
                        })
                        Toast.makeText(this, R.string.fav_saved,
                                       Toast.LENGTH_SHORT).show()
                        dialog.dismiss(); query.setText(""); showPlaces()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Pin mode: the map comes forward with a center pin and a bar; setting
     * the pin reads the map center back into the favourite being edited.
     */
    private var pinning: FavDraft? = null
    private fun startPin(draft: FavDraft) {
        // Set before refresh so the action buttons stay hidden during pin mode.
        pinning = draft
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(query.windowToken, 0)
        results.visibility = View.GONE
        status.visibility = View.GONE
        following = false
        val r = map.renderer
        // Open on the favourite's spot, else on the current fix.
        val start = if (draft.hasSpot) LatLng(draft.lat, draft.lon) else engine?.location
        // With no spot and no fix the map stays where it was.
        if (start != null) r.center = start
        // Zoom in to street level.
        if (r.zoom < 16) r.zoom = 17
        map.invalidate()
        findViewById<View>(R.id.pinMark).visibility = View.VISIBLE
        findViewById<View>(R.id.pinBar).visibility = View.VISIBLE
        refresh()
    }

    private fun endPin(location: LatLng?) {
        // Cleared before the sheet reopens so the pin bar's state cannot be reused.
        val draft = pinning ?: return
        pinning = null
        findViewById<View>(R.id.pinMark).visibility = View.GONE
        findViewById<View>(R.id.pinBar).visibility = View.GONE
        status.visibility = View.VISIBLE
        // Cancel passes null and keeps whatever spot the draft already had.
        if (location != null) { draft.lat = location.lat; draft.lon = location.lon }
        showPlaces()
        refresh()
        editFavourite(draft)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back while pinning returns to the sheet with the typed names instead of leaving the
        // screen.
        if (pinning != null) { endPin(null); return }   // back keeps edits
        leave()
    }

    private fun leave() { engine?.clearPreview(); finish() }

    /**
     * The listener is re-added and the engine re-read in onLinked; until then refresh shows the
     * starting message.
     */
    override fun onStop() {
        engine?.removeListener(navListener)
        engine = null
        super.onStop()
    }

    /**
     * Density-independent pixels to pixels, truncated: at density 2.75, dp(16) is 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** "Nearby" chip: show POIs around the current GPS position. */
    private fun nearby(word: String, tag: String, label: String) {
        val e = engine ?: return
        val here = e.location
        if (here == null) {
            Toast.makeText(this, R.string.waiting_for_gps,
                           Toast.LENGTH_SHORT).show(); return
        }
        // The keyboard gets out of the way of the rows the chip opens.
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(query.windowToken, 0)
        // Switches the status to "searching" and hides the route actions and choices until the
        // reply.
        searching = true
        results.visibility = View.VISIBLE
        // Clears old rows while the search runs.
        results.adapter = RowAdapter(emptyList())
        refresh()
        Io.run { Places.nearby(here, word, tag) }.onMain(this) { places, err ->
            searching = false
            if (places == null) {
                // Say what went wrong instead of leaving an empty list.
                val msg = err?.message ?: getString(R.string.search_failed)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); refresh(); return@onMain
            }
            val rows = places.map { p ->
                val dist = Instructions.distanceText(Geo.distanceM(here, p.location))
                Row(
                    p.name, "$dist · ${p.address}", null, R.drawable.ic_place,
                    org.json.JSONObject()
                        .put("name", p.name)
                        .put("lat", p.location.lat)
                        .put("lon", p.location.lon),
                )
            }
            if (rows.isEmpty()) Toast.makeText(
                this, getString(R.string.nothing_nearby, label), Toast.LENGTH_SHORT).show()
            results.adapter = RowAdapter(rows)
            results.onItemClickListener = AdapterView.OnItemClickListener { _, _, p, _ ->
                choose(rows[p].data) }
            results.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, p, _ ->
                placeMenu(rows[p]); true
            }
            refresh()
        }
    }

    /** Share sheet with the destination, arrival time and time left. */
    private fun shareEta() {
        val e = engine ?: return
        val eta = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
            .format(java.util.Date(System.currentTimeMillis() + (e.remainingTimeS * 1000).toLong()))
        val msg = getString(R.string.eta_message,
            e.destination?.name ?: "", eta,
            Instructions.durationText(e.remainingTimeS))
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, msg),
            getString(R.string.share_eta)))
    }

    /** Fill the query from the clipboard (Maps links / addresses) and GO. */
    private fun pasteAndSearch() {
        val cm = getSystemService(android.content.ClipboardManager::class.java)
        // coerceToText also turns non-text clips, such as URIs, into text.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.nothing_to_paste,
                           Toast.LENGTH_SHORT).show(); return
        }
        query.setText(text)
        search()
    }

    // A bare "lat, lon" query. Anchored so a place name never trips it;
    // validity-checked in both orders; when both orders are valid, the one
    // nearer the current fix wins.
    private fun typedSpot(q: String): LatLng? {
        val m = COORDS.find(q) ?: return null
        // The pattern guarantees both groups parse as numbers.
        val a = m.groupValues[1].toDouble(); val b = m.groupValues[2].toDouble()
        // The pattern also matches plain number pairs ("10 20"); only
        // decimal points make coordinates.
        if (!m.groupValues[1].contains('.') && !m.groupValues[2].contains('.')) return null
        // Example: "120.5, 45.2" fails lat-first (120.5 > 90) and is read lon-first as 45.2,
        // 120.5.
        val latFirst = LatLng(a, b).takeIf { kotlin.math.abs(a) <= 90 && kotlin.math.abs(b) <= 180 }
        val lonFirst = LatLng(b, a).takeIf { kotlin.math.abs(b) <= 90 && kotlin.math.abs(a) <= 180 }
        val fix = engine?.location
        // With a fix, proximity decides; without one, lat-first convention.
        return if (latFirst != null && lonFirst != null && fix != null)
            // "2.35, 48.85" is valid both ways, so the order nearer the fix wins; on a tie
            // lon-first is taken.
            if (Geo.distanceM(fix, latFirst) < Geo.distanceM(fix, lonFirst)) latFirst else lonFirst
        else latFirst ?: lonFirst
    }

    private fun search() {
        val q = query.text.toString().trim()
        if (q.isEmpty()) return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(query.windowToken, 0)
        // A pasted maps link: resolve which place it points at.
        MapsLink.find(q)?.let { link ->
            if (MapsLink.isMapsLink(link)) {
                searching = true
                refresh()
                // The GPS fix goes along with the link.
                val fix = engine?.location
                Io.run { MapsLink.resolve(link, fix) }.onMain(this) { t, err ->
                    searching = false
                    Log.i("NavActivity", "Maps link $link -> $t", err)
                    val coords = t?.location
                    val addr = t?.query
                    when {
                        coords != null -> {
                            val name = t?.name ?: getString(R.string.pinned_place)
                            choose(org.json.JSONObject().put("name", name)
                                .put("lat", coords.lat).put("lon", coords.lon))
                        }
                        addr != null -> { query.setText(addr); geocodeLinkAddress(addr) }
                        else -> {
                            Toast.makeText(this, R.string.link_unreadable,
                                           Toast.LENGTH_LONG).show()
                            refresh()
                        }
                    }
                }
                // A maps link never falls through to the coordinate or text search.
                return
            }
        }
        // Typed coordinates: drive to them directly.
        typedSpot(q)?.let { p ->
            val name = "%.5f, %.5f".format(Locale.US, p.lat, p.lon)
            choose(org.json.JSONObject().put("name", name)
                .put("lat", p.lat).put("lon", p.lon))
            return
        }
        searchPlaces(q, area.text.toString().trim())
    }

    /**
     * A maps link that only carries an address: geocode it near where we
     * stand and preview the first place found.
     */
    private fun geocodeLinkAddress(address: String) {
        val e = engine ?: return
        searching = true
        refresh()
        val here = e.location
        Io.run { Places.geocode(address, here) }.onMain(this) { found, _ ->
            searching = false
            val places = found?.first.orEmpty()
            // A missing result counts as zero.
            val trunc = found?.second ?: 0
            if (places.isEmpty()) {
                Toast.makeText(this, R.string.link_address_unknown,
                               Toast.LENGTH_LONG).show()
                refresh()
                return@onMain
            }
            // The name is the first part of the link's address; the place
            // found gives the spot.
            val p = places.first()
            if (trunc > 0) Toast.makeText(
                this, getString(R.string.link_area_only, p.name),
                Toast.LENGTH_LONG).show()
            // "Main St 5, Springfield" gives the name "Main St 5"; a leading comma falls back to
            // the found place's name.
            val name = address.substringBefore(',').trim().ifEmpty { p.name }
            choose(org.json.JSONObject().put("name", name)
                .put("lat", p.location.lat).put("lon", p.location.lon))
        }
    }

    /** Free-text place search, optionally scoped to an area. */
    private fun searchPlaces(q: String, where: String = "") {
        val e = engine ?: return
        searching = true
        results.visibility = View.VISIBLE
        results.adapter = RowAdapter(emptyList())
        refresh()
        // The current fix goes along with the query.
        val here = e.location
        Io.run { Places.search(q, where, here) }.onMain(this) { places, err ->
            searching = false
            if (places == null) {
                val msg = err?.message ?: getString(R.string.search_failed)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                // Unlike the nearby search, a failed text search hides the list.
                results.visibility = View.GONE; refresh(); return@onMain
            }
            val rows = places.map { p ->
                Row(p.name, p.address, null, R.drawable.ic_place,
                    org.json.JSONObject().put("name", p.name)
                        .put("lat", p.location.lat).put("lon", p.location.lon))
            }
            if (rows.isEmpty()) Toast.makeText(this, R.string.no_places, Toast.LENGTH_SHORT).show()
            results.adapter = RowAdapter(rows)
            results.onItemClickListener = AdapterView.OnItemClickListener { _, _, p, _ ->
                choose(rows[p].data) }
            // Long-press offers saving the hit as a favourite.
            results.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, p, _ ->
                placeMenu(rows[p]); true
            }
            refresh()
        }
    }

    /**
     * While a route card is up, surface the ALTERNATIVES as buttons over the
     * map: pick by eye (duration + time cost vs the fastest). Hidden once
     * driving or once a new search takes over.
     */
    /** The routes whose buttons are currently rendered; redrawn only when they change. */
    private var shownChoices: List<Any?> = emptyList()

    private fun showRouteChoices(e: NavEngine) {
        val bar = findViewById<View>(R.id.routeChoices)
        val alts = e.alternatives
        // Hidden while driving, while a search is running, or when there is nothing to choose
        // between.
        if (e.navigating || alts.size < 2 || searching) {
            bar.visibility = View.GONE; return
        }
        bar.visibility = View.VISIBLE
        val current = alts + listOf(e.route)
        // Lists compare element by element, and the current route is appended, so picking another
        // alternative redraws the buttons with the new highlight.
        if (current == shownChoices) return      // same, already rendered
        shownChoices = current
        val row = findViewById<LinearLayout>(R.id.routeChoiceRow)
        row.removeAllViews()
        // Never empty here: fewer than two alternatives returned early above.
        val fastest = alts.minOf { it.durationS }
        val d = resources.displayMetrics.density
        alts.forEachIndexed { i, r ->
            val isCurrent = r === e.route
            // Whole minutes, rounded down: 725 s against a fastest of 600 s shows 2 min, and
            // anything under 60 s slower counts as fastest.
            val extraMin = ((r.durationS - fastest) / 60).toInt()
            val label = getString(R.string.route_choice, i + 1,
                Instructions.durationText(r.durationS),
                Instructions.distanceText(r.distanceM)) + "\n" +
                if (extraMin <= 0) getString(R.string.route_fastest)
                else getString(R.string.route_slower, extraMin)
            val b = android.widget.TextView(this).apply {
                text = label
                setTextColor(getColor(R.color.text))
                textSize = 14f
                // Same conversion as dp(): 14 dp at density 2.0 is 28 px.
                setPadding((14 * d).toInt(), (8 * d).toInt(),
                           (14 * d).toInt(), (8 * d).toInt())
                setBackgroundResource(if (isCurrent) R.drawable.pill_accent
                                      else R.drawable.pill_quiet)
                setOnClickListener { e.selectRoute(i) }
            }
            row.addView(b, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = (8 * d).toInt() })
        }
    }

    private fun choose(place: org.json.JSONObject) {
        val e = engine ?: return
        // Recorded as recent before routing, so it stays listed even when no route is found.
        remember(place)
        results.visibility = View.GONE
        finding = true
        refresh()
        val name = place.optString("name")
        val loc = com.obtevan.myandroidauto.nav.LatLng(
            place.optDouble("lat"), place.optDouble("lon"))
        // Preview: route fits + names itself; GO (or another search) decides.
        e.previewRoute(Place(name, "", loc)) { route, err ->
            finding = false
            if (route == null) Toast.makeText(this,
                err ?: getString(R.string.no_route), Toast.LENGTH_LONG).show()
            refresh()
        }
    }

    private var fitRoute: Any? = null

    override fun refresh() {
        val e = engine
        val r = map.renderer
        // No engine before the session links or after onStop.
        if (e == null) {
            status.text = getString(R.string.carlink_starting)
            actions.visibility = View.GONE
            return
        }
        r.setLocation(e.location)
        r.setBearing(e.bearing)
        r.setDestination(e.destination?.location)
        val route = e.route
        r.setRoute(route?.points)
        // Preview shows the options; driving shows the chosen one only.
        r.setAlternatives(if (e.navigating) emptyList() else e.alternatives.map { it.points })
        // Alternatives as buttons over the map while previewing.
        showRouteChoices(e)
        val here = e.location
        when {
            // Identity check so each new route object is fitted once; later refreshes leave the
            // user's pan and zoom alone.
            route != null && fitRoute !== route -> {
                // New route (first or selected alternative): fit it once,
                // then stop following.
                fitRoute = route; following = false
                r.fit(route.points)
            }
            // Follows the fix only with no route and while the user has not panned.
            route == null && here != null && following -> {
                r.center = here
                // Only pulls a zoomed-out camera in; a closer zoom is kept.
                if (r.zoom < 13) r.zoom = 15
            }
        }
        map.invalidate()

        // The action buttons show whenever there is a route and no search
        // or pin is in progress.
        actions.visibility = if (route != null && !searching && pinning == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.shareEta).visibility =
            if (e.navigating) View.VISIBLE else View.GONE
        // Night mode follows the car session.
        r.setNight(session?.isNight() == true)
        when {
            searching -> status.text = getString(R.string.searching)
            finding -> status.text = getString(R.string.finding_route)
            e.navigating -> {
                // Same clock-time calculation as the share message, so both show the same arrival.
                val eta = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                    .format(java.util.Date(System.currentTimeMillis() +
                        (e.remainingTimeS * 1000).toLong()))
                status.text = getString(R.string.nav_driving,
                    e.destination?.name ?: "",
                    Instructions.distanceText(e.remainingDistanceM),
                    Instructions.durationText(e.remainingTimeS), eta)
                primary.text = getString(R.string.stop)
                primary.setBackgroundResource(R.drawable.pill_danger)
                secondary.visibility = View.GONE
            }
            route != null -> {
                // Preview card: destination, distance and duration.
                status.text = getString(R.string.nav_preview,
                    e.destination?.name ?: "",
                    Instructions.distanceText(route.distanceM),
                    Instructions.durationText(route.durationS))
                primary.text = getString(R.string.start)
                primary.setBackgroundResource(R.drawable.pill_accent)
                secondary.visibility = View.VISIBLE
            }
            // Say what is missing: without location permission no fix arrives.
            !e.hasLocationPermission() && !LocationAsk.carLinked() ->
                status.text = getString(R.string.location_needed)
            e.location == null -> status.text = getString(R.string.waiting_for_gps)
            else -> status.text = getString(R.string.nav_hint)
        }
    }

    companion object {
        // Intent extras: open with this place preselected (route preview).
        const val EXTRA_NAME = "name"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"

        // "lat, lon" / "lat lon" / "lat; lon" (also the lon-first paste):
        // anchored both ends + digit-required tokens so names never match.
        private val COORDS =
            Regex("""^\s*(-?\d{1,3}(?:\.\d+)?)\s*[,;\s]\s*(-?\d{1,3}(?:\.\d+)?)\s*$""")

        private const val AREA_PREF = "area"
    }

    private lateinit var map: com.obtevan.myandroidauto.nav.TileMapView
    private lateinit var area: EditText

    /** Whether the camera follows the GPS fix; panning turns it off. */
    private var following = true
}
