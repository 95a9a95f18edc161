/*
 * Shows one stored trip, looked up by the "id" intent extra, with its date, stats, note and label,
 * a route map, and an animated replay of the drive. onCreate wires every view once, and replay
 * state lives in activity fields shared by the small replay row, the fullscreen player and the
 * main-thread runnable. startReplay must run before any frame can draw, because it is the only
 * place that sets trip and mapView. Each tick of replayRunnable advances replayElapsedSeconds and
 * calls renderReplayFrame, which places the car and syncs both seek bars and time labels. Map
 * rotation is a 0/1/2 step stored under "mapTurn" and reapplied whenever the map container changes
 * size.
 */
package com.obtevan.myandroidauto.trips

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import app.background.DeferredAction
import app.background.DispatchRunnable
import app.drive.DriveRecorderController
import app.geo.LatLng
import app.media.AsyncScheduler
import app.trips.Trip
import app.trips.TripRepository
import app.ui.ActionClickListener
import app.ui.ActivityAction
import app.ui.DialogClickListener2
import app.ui.MultiActionClickListener
import app.ui.MultiClickListener
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.TileMapView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TripDetailActivity : Activity() {

    lateinit var store: TripRepository
    /**
     * Stays null until startReplay runs, so renderReplayFrame and replayRunnable do nothing before
     * the first play.
     */
    private var trip: Trip? = null

    /**
     * Created on first access; the code casts it to SharedPreferences to read and write "mapTurn".
     */
    private val preferences: Lazy<Any?> = lazy(ActivityAction(5, this))

    // Map rotation setting (0/1/2 → 0°/90°/270°); applied when the map view has real bounds.
    fun applyMapTurn() {
        val turnBtn = findViewById<Button>(R.id.trip_map_turn) ?: return
        val container = findViewById<View>(R.id.trip_map_rotor) ?: return
        val map = findViewById<View>(R.id.trip_map_rotated) ?: return
        val turn = (preferences.value as SharedPreferences).getInt("mapTurn", 0)
        turnBtn.setText(
            when (turn) {
                1 -> R.string.map_turn_90
                2 -> R.string.map_turn_270
                else -> R.string.map_turn_0
            },
        )
        // A zero width or height means the container has not been laid out yet, so the call
        // retries itself on the container's next post.
        val w = container.width
        val h = container.height
        if (w == 0 || h == 0) {
            container.post(
                object : Runnable {

                    override fun run() {
                        applyMapTurn()
                    }
                },
            )
            return
        }
        // For 90° and 270° the child gets swapped dimensions so that, once rotated, it exactly
        // covers the container. For a 400×300 container at turn 1, the map is sized 300×400 and
        // then rotated.
        val side = turn != 0
        map.layoutParams =
            FrameLayout.LayoutParams(
                if (side) h else w,
                if (side) w else h,
                Gravity.CENTER,
            )
        map.rotation = when (turn) {
            1 -> 90f
            2 -> 270f
            else -> 0f
        }
    }

    /**
     * Replay position in trip seconds, not real seconds.
     */
    private var replayElapsedSeconds = 0.0
    private var playing = false
    private var paused = false
    /**
     * A multiplier in trip seconds per real second: at 100, one real second of playback covers 100
     * seconds of the trip.
     */
    @JvmField var replaySpeed = 100
    private var replayVisible = false
    private lateinit var replayRow: View
    private lateinit var replayPlayButton: ImageButton
    private lateinit var replaySeekBar: SeekBar
    private lateinit var replayTimeView: TextView
    private lateinit var replaySpeedButton: Button
    private val replayHandler = Handler(Looper.getMainLooper())
    /**
     * The elapsedRealtime of the last tick or resume, so each tick adds only the time since then.
     */
    private var replayStartTime = 0L

    /**
     * The running route length in metres at each point, built in onCreate; index 0 is always 0.
     */
    private var cumulativeDistances = DoubleArray(0)
    private var mapView: TileMapView? = null

    private val replayRunnable =
        object : Runnable {

            override fun run() {
                if (!playing || paused) return
                val trip = trip ?: return
                val now = SystemClock.elapsedRealtime()
                // Scaling real time by the speed makes playback follow the clock even when frames
                // arrive late.
                replayElapsedSeconds += (now - replayStartTime) / 1000.0 * replaySpeed
                replayStartTime = now
                // At the end, position is clamped to the duration and one final frame is drawn
                // before the loop stops without reposting.
                if (replayElapsedSeconds >= trip.durationSeconds()) {
                    replayElapsedSeconds = trip.durationSeconds()
                    playing = false
                    renderReplayFrame()
                    replayPlayButton.setImageResource(R.drawable.ic_play)
                    return
                }
                renderReplayFrame()
                // Reposts about every 16 ms; pausing or stopping works by removing this callback
                // and by the guard at the top.
                replayHandler.postDelayed(this, 16L)
            }
        }

    private fun renderReplayFrame() {
        if (replayVisible) refreshReplayControls()
        val trip = trip ?: return
        val mapView = mapView ?: return
        // Clamped to 0..1; a trip with zero duration counts as fully played.
        val progress =
            if (trip.durationSeconds() > 0.0) {
                min(1.0, max(0.0, replayElapsedSeconds / trip.durationSeconds()))
            } else {
                1.0
            }
        val stepPos: Pair<Int, Double>
        // When timestamps are usable, the segment is found by time. With times [0, 1000, 3000] ms
        // and ms = 2000, the loop stops at i = 2, giving segment 1 with u = (2000 − 1000)/(3000 −
        // 1000) = 0.5.
        if (trip.isValid) {
            val ms = (replayElapsedSeconds * 1000).toLong()
            var i = 1
            // The loop never passes the last index, so times past the final point fall on the last
            // segment.
            while (i < trip.times.size - 1 && trip.times[i].toLong() < ms) i++
            val t0 = trip.times[i - 1].toLong()
            val t1 = trip.times[i].toLong()
            val u = if (t1 > t0) min(1.0, max(0.0, (ms - t0).toDouble() / (t1 - t0))) else 1.0
            stepPos = (i - 1) to u
        } else {
            // Without usable timestamps, progress is spread over distance. With cumulative [0,
            // 100, 300] and progress 0.5, traveled is 150, the loop picks segment 1, and u = (150
            // − 100)/(300 − 100) = 0.25.
            val traveled = cumulativeDistances.last() * progress
            var i = 1
            while (i < cumulativeDistances.size - 1 && cumulativeDistances[i] < traveled) i++
            val d0 = cumulativeDistances[i - 1]
            val d1 = cumulativeDistances[i]
            // Equal endpoints mean a zero-length step; u = 1 avoids dividing by zero.
            val u = if (d1 > d0) min(1.0, max(0.0, (traveled - d0) / (d1 - d0))) else 1.0
            stepPos = (i - 1) to u
        }
        val i = stepPos.first
        val p = stepPos.second
        val segStart = trip.points[i]
        val segEnd = trip.points[i + 1]
        val segMeters = cumulativeDistances[i + 1] - cumulativeDistances[i]
        // Linear interpolation of latitude and longitude between the segment's two points.
        val pos = LatLng(
            segStart.lat + (segEnd.lat - segStart.lat) * p,
            segStart.lon + (segEnd.lon - segStart.lon) * p,
        )
        val r = mapView.renderer
        // The drawn route is the points already passed plus the current position, so the line
        // grows behind the car.
        r.route = trip.points.subList(0, i + 1) + pos
        r.carPosition = pos
        // Keep the last heading on zero-length segments.
        r.heading =
            if (segMeters > 0.0) DriveRecorderController.bearing(segStart, segEnd).toFloat() else r.heading
        r.center = pos
        mapView.invalidate()
        // Both seek bars are driven from progress; their listeners ignore this because fromUser is
        // false.
        replaySeekBar.progress = (replaySeekBar.max * progress).toInt()
        var minutes = (replayElapsedSeconds / 60).roundToInt()
        // Anything under a minute shows as 1 min. For example, 20 s rounds to 0 and is raised to
        // 1, while 4500 s gives 75 minutes and is shown as "1 h 15 min".
        if (minutes < 1) minutes = 1
        replayTimeView.text =
            if (minutes < 60) "$minutes min" else "${minutes / 60} h ${minutes % 60} min"
        if (replayVisible) {
            findViewById<SeekBar>(R.id.trip_replay_fs_seek)?.progress = replaySeekBar.progress
            findViewById<TextView>(R.id.trip_replay_fs_time)?.text = replayTimeView.text
        }
    }

    /**
     * Fullscreen mode hides the hero plate, the scroll area and the content's parent so the map
     * and the large player fill the screen.
     */
    private fun setReplayVisible(visible: Boolean) {
        replayVisible = visible
        val content = findViewById<ViewGroup>(R.id.trip_content) ?: return
        findViewById<View>(R.id.trip_hero_plate)?.visibility = if (visible) View.GONE else View.VISIBLE
        findViewById<View>(R.id.trip_scroll)?.visibility = if (visible) View.GONE else View.VISIBLE
        (content.parent as View).visibility = if (visible) View.GONE else View.VISIBLE
        refreshReplayControls()
        findViewById<ImageButton>(R.id.trip_replay_fs)?.setImageResource(
            if (visible) R.drawable.ic_close else R.drawable.ic_expand,
        )
        // Posted because the container's new size is only known after the next layout.
        findViewById<View>(R.id.trip_map_rotor)?.post { applyMapTurn() }
    }

    private fun refreshReplayControls() {
        val player = findViewById<View>(R.id.trip_replay_fs_player) ?: return
        player.visibility = if (replayVisible) View.VISIBLE else View.GONE
        val running = playing && !paused
        // Only swaps the drawable when the running state changes, so per-frame calls stay cheap.
        if (playIconState != running) {
            playIconState = running
            findViewById<ImageButton>(R.id.trip_replay_fs_play)?.setImageResource(
                if (running) R.drawable.ic_pause else R.drawable.ic_play,
            )
        }
        findViewById<TextView>(R.id.trip_replay_fs_speed)?.text = "${replaySpeed}×"
    }

    /**
     * Starts null so the first refreshReplayControls always sets the icon.
     */
    private var playIconState: Boolean? = null

    fun updateSpeedLabel() {
        replaySpeedButton.text = "${replaySpeed}×"
        findViewById<TextView>(R.id.trip_replay_fs_speed)?.text = "${replaySpeed}×"
    }

    override fun onDestroy() {
        // Stops the frame loop so it does not keep reposting after the activity is gone.
        replayHandler.removeCallbacks(replayRunnable)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)
        AsyncScheduler.applyTo(this, true)

        store = TripRepository(applicationContext)
        // If nothing is found for the id (missing extra gives −1), the activity closes at once and
        // none of the wiring below runs.
        val id = intent.getLongExtra("id", -1)
        val trip = store.findTrip(id)
        if (trip == null) {
            finish()
            return
        }

        findViewById<View>(R.id.trip_back).setOnClickListener { finish() }

        val mapView = findViewById<TileMapView>(R.id.trip_map)
        mapView.renderer.route = trip.points
        mapView.renderer.pathIndices = trip.parts
        mapView.renderer.destination = trip.points.lastOrNull()
        mapView.renderer.carPosition = null
        mapView.post(
            DeferredAction(mapView, trip, 27),
        )

        val fmt = SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", Locale.getDefault())
        findViewById<TextView>(R.id.trip_date).text = fmt.format(Date(trip.startAt))
        val from = trip.startName.ifEmpty { getString(R.string.trip_unknown) }
        // The end label prefers the destination, then the end name, then the generic unknown
        // string.
        val to = trip.destination.ifEmpty { trip.endName }.ifEmpty { getString(R.string.trip_unknown) }

        findViewById<TextView>(R.id.trip_stats).text =
            getString(
                R.string.trip_stats_fmt,
                from,
                to,
                AsyncScheduler.formatDistance(trip.distanceM),
                AsyncScheduler.formatDuration(trip.durationSeconds()),
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(trip.endAt)),
            )

        val noteInput = findViewById<EditText>(R.id.trip_note_input)
        val labelInput = findViewById<EditText>(R.id.trip_label_input)
        noteInput.setText(trip.note)
        labelInput.setText(trip.tag)
        findViewById<View>(R.id.trip_save_note)
            .setOnClickListener(
                MultiActionClickListener(
                    trip,
                    noteInput,
                    labelInput,
                    this,
                    1,
                ),
            )

        findViewById<View>(R.id.trip_label_pick).setOnClickListener(
            DialogClickListener2(
                this,
                labelInput,
                8,
            ),
        )

        // Navigate to the trip's last point.
        val endPoint = trip.points.lastOrNull()
        findViewById<View>(R.id.trip_nav).visibility =
            if (endPoint != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.trip_nav).setOnClickListener(
            MultiClickListener(
                endPoint,
                this,
                to,
                6,
            ),
        )

        // Replay
        replayRow = findViewById(R.id.trip_replay_row)
        replayPlayButton = findViewById(R.id.trip_replay_play)
        replaySeekBar = findViewById(R.id.trip_replay_seek)
        replayTimeView = findViewById(R.id.trip_replay_time)
        replaySpeedButton = findViewById(R.id.trip_replay_speed)
        // The starting speed may come from the intent; a value outside 50/100/200/400 is kept
        // until the first tap, which turns it into 50.
        replaySpeed = getIntent().getIntExtra("speed", 100)
        replaySpeedButton.text = "${replaySpeed}×"
        // A route needs at least two points to form a segment; with fewer, the map card is hidden
        // and startReplay returns early.
        val hasPoints = trip.points.size >= 2
        findViewById<View>(R.id.trip_map_card).visibility = if (hasPoints) View.VISIBLE else View.GONE

        // Cumulative distances along the route; used to place the replay position when there are no timestamps.
        cumulativeDistances = DoubleArray(trip.points.size)
        // Each entry adds the distance of one segment, so cumulativeDistances[i+1] −
        // cumulativeDistances[i] is that segment's length.
        for (i in 1 until trip.points.size) {
            cumulativeDistances[i] = cumulativeDistances[i - 1] +
                DriveRecorderController.distance(trip.points[i - 1], trip.points[i])
        }

        replayPlayButton.setOnClickListener { startReplay(trip, mapView) }
        replaySpeedButton.setOnClickListener {
            // Taps cycle 50 → 100 → 200 → 400 → 50, and a long press resets to 100. The running
            // loop reads the new value on its next tick.
            replaySpeed = when (replaySpeed) {
                50 -> 100
                100 -> 200
                200 -> 400
                else -> 50
            }
            updateSpeedLabel()
        }
        replaySpeedButton.setOnLongClickListener {
            replaySpeed = 100
            updateSpeedLabel()
            true
        }

        // Fullscreen replay player: large transport + scrub (live mirror of the small replay controls).
        findViewById<View?>(R.id.trip_replay_fs_play)?.setOnClickListener {
            // Three states: running pauses; paused resumes from the small seek bar's position with
            // a fresh start time, so the paused interval is not counted; stopped or finished
            // restarts from zero.
            if (playing && !paused) {
                paused = true
                replayHandler.removeCallbacks(replayRunnable)
            } else if (playing) {
                paused = false
                replayStartTime = SystemClock.elapsedRealtime()
                replayElapsedSeconds = replaySeekBar.progress / replaySeekBar.max.toDouble() * trip.durationSeconds()
                replayHandler.post(replayRunnable)
            } else {
                startReplay(trip, mapView)
            }
            refreshReplayControls()
        }
        findViewById<View?>(R.id.trip_replay_fs_rewind)?.setOnClickListener {
            // Jumps are clamped to 0..duration and redraw at once, whether or not the loop is
            // running.
            fun shiftReplay(seconds: Int) {
                val dur = trip.durationSeconds()
                replayElapsedSeconds = min(dur, max(0.0, replayElapsedSeconds + seconds))
                replayStartTime = SystemClock.elapsedRealtime()
                renderReplayFrame()
            }
            shiftReplay(-10)
        }
        findViewById<View?>(R.id.trip_replay_fs_forward)?.setOnClickListener {
            fun shiftReplay(seconds: Int) {
                val dur = trip.durationSeconds()
                replayElapsedSeconds = min(dur, max(0.0, replayElapsedSeconds + seconds))
                replayStartTime = SystemClock.elapsedRealtime()
                renderReplayFrame()
            }
            shiftReplay(10)
        }
        findViewById<SeekBar?>(R.id.trip_replay_fs_seek)?.apply {
            // Shares the small bar's max, so one progress value maps to the same trip time on both
            // bars.
            max = replaySeekBar.max
            setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                        if (!fromUser) return
                        // Mirrors the drag onto the small bar before converting it to seconds,
                        // keeping the two in step.
                        replaySeekBar.progress = progress
                        replayElapsedSeconds = progress / replaySeekBar.max.toDouble() * trip.durationSeconds()
                        renderReplayFrame()
                    }

                    override fun onStartTrackingTouch(bar: SeekBar?) {}

                    override fun onStopTrackingTouch(bar: SeekBar?) {}
                },
            )
        }
        replaySeekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    replayElapsedSeconds = progress / replaySeekBar.max.toDouble() * trip.durationSeconds()
                    // Resetting the start time keeps the next tick from also adding the time spent
                    // dragging.
                    replayStartTime = SystemClock.elapsedRealtime()
                    renderReplayFrame()
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {}

                override fun onStopTrackingTouch(bar: SeekBar?) {}
            },
        )
        findViewById<View?>(R.id.trip_replay_fs)?.setOnClickListener {
            // Toggles fullscreen based on whether the large player is visible right now.
            val showing = findViewById<View>(R.id.trip_replay_fs_player)?.visibility == View.VISIBLE
            setReplayVisible(!showing)
        }

        // Rotate the mini map in steps, stored as "mapTurn".
        findViewById<View?>(R.id.trip_map_turn)?.setOnClickListener {
            val prefs = preferences.value as SharedPreferences
            // Steps 0 → 1 → 2 → 0 and saves it at once, so the choice persists across trips.
            prefs.edit().putInt("mapTurn", (prefs.getInt("mapTurn", 0) + 1) % 3).apply()
            applyMapTurn()
        }
        findViewById<View?>(R.id.trip_map_rotor)?.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) applyMapTurn()
        }
        applyMapTurn()

        // Overflow menu
        findViewById<View>(R.id.trip_more).setOnClickListener(
            ActionClickListener(
                this,
                fmt,
                trip,
                from,
                to,
                1,
            ),
        )

        findViewById<View>(R.id.trip_map_card).setOnClickListener(
            MultiClickListener(
                this,
                trip,
                mapView,
                5,
            ),
        )

        // Compass
        findViewById<View>(R.id.trip_compass)
            .setOnClickListener(
                DialogClickListener2(
                    this,
                    trip,
                    7,
                ),
            )

        if (intent.getBooleanExtra("autoplay", false)) {
            mapView.post(DispatchRunnable(this, trip, mapView, 23))
        }
    }

    fun startReplay(trip: Trip, mapView: TileMapView) {
        // Requires a segment to interpolate. It records trip and mapView for the frame code,
        // rewinds to zero and zooms in.
        if (trip.points.size < 2) return
        this.trip = trip
        this.mapView = mapView
        playing = true
        paused = false
        replayElapsedSeconds = 0.0
        replayPlayButton.setImageResource(R.drawable.ic_pause)
        replayRow.visibility = View.VISIBLE
        mapView.renderer.zoom = 16
        replayStartTime = SystemClock.elapsedRealtime()
        // Removes any pending tick first, so restarting never runs two loops at once.
        replayHandler.removeCallbacks(replayRunnable)
        replayHandler.post(replayRunnable)
    }

    override fun onBackPressed() {
        // While fullscreen is open, back only leaves fullscreen instead of closing the screen.
        if (replayVisible) {
            setReplayVisible(false)
            return
        }
        super.onBackPressed()
    }
}
