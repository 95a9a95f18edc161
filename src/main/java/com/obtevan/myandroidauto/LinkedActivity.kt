/*
 * Base for activities that keep a binding to CarLinkService while visible and redraw once a
 * second. onStart binds (optionally starting the foreground service) and posts the tick; onStop
 * stops the tick and unbinds. The connection callbacks set or clear service and then call refresh,
 * so subclasses must handle a null service or session. RowAdapter turns a list of Row values into
 * item_row views, with an optional "more" button and artwork.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.carlink.CarLinkService
import app.carlink.media.CarSession
import app.carlink.media.ServiceBinder
import org.json.JSONObject

/**
 * Holds a ref to the [CarLinkService], binds on start (starting the service if asked),
 * and runs a once-a-second [refresh] tick.
 */
abstract class LinkedActivity : Activity() {

    protected var service: CarLinkService? = null
        private set
    /**
     * Recomputed on every read, so it is null before binding, after a disconnect and after
     * unbindLink.
     */
    protected val session: CarSession? get() = service?.carSession
    /**
     * Uses the main looper, so the tick and refresh run on the UI thread alongside the connection
     * callbacks.
     */
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * When false, bindService gets flag 0, which attaches only to a service that is already
     * running and never creates it.
     */
    protected open val startsLink: Boolean get() = true

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Assumes the returned binder is a ServiceBinder; any other binder type would throw
            // here.
            service = (binder as ServiceBinder).service
            onLinked()
            refresh()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            refresh()
        }
    }

    /** Called after the service binds, before the first refresh(); the session isn't
     *  available during onStart. */
    protected open fun onLinked() {}

    private val tick = object : Runnable {
        override fun run() {
            refresh()
            // Reschedules itself, so one post in onStart keeps the loop going until
            // removeCallbacks in onStop.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStart() {
        super.onStart()
        bindLink(startsLink)
        // The first refresh usually runs before the connection callback arrives, with service
        // still null.
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        unbindLink()
        super.onStop()
    }

    protected fun bindLink(start: Boolean) {
        val intent = Intent(this, CarLinkService::class.java)
        if (start) ContextCompat.startForegroundService(this, intent)
        bindService(intent, connection, if (start) BIND_AUTO_CREATE else 0)
    }

    protected fun unbindLink() {
        // unbindService throws IllegalArgumentException if the connection is not bound, which is
        // ignored here; an explicit unbind does not trigger onServiceDisconnected, so service is
        // cleared by hand.
        try { unbindService(connection) } catch (e: IllegalArgumentException) {}
        service = null
    }

    protected abstract fun refresh()

    companion object { val LOCAL_BASE = "http://127.0.0.1:${CarLinkService.PORT}" }

    // region list adapter

    protected class Row(
        val title: String,
        val subtitle: String,
        val artUrl: String?,
        val fallback: Int,
        val data: JSONObject,
        val more: ((Row) -> Unit)? = null,
    )

    protected inner class RowAdapter(val rows: List<Row>) : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused, so every field below is reset on each call.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_row, parent, false)
            val row = rows[position]
            v.findViewById<TextView>(R.id.rowTitle).text = row.title
            val sub = v.findViewById<TextView>(R.id.rowSubtitle)
            sub.text = row.subtitle
            sub.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
            v.findViewById<View>(R.id.rowMore).apply {
                visibility = if (row.more != null) View.VISIBLE else View.GONE
                // A focusable child inside a list row would stop the row itself from receiving
                // item clicks.
                isFocusable = false
                setOnClickListener { row.more?.invoke(row) }
            }
            ArtLoader.load(v.findViewById<ImageView>(R.id.rowIcon), row.artUrl, row.fallback)
            return v
        }
    }

    // endregion
}
