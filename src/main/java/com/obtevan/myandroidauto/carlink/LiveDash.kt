package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.util.Log
import app.carlink.media.CarSession
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.video.YouTubeLinks
import org.json.JSONObject

/** The push channel behind the live dashboard. While the dash is
 *  watched, this loop pushes the car's state (plus the route when its
 *  version changes) to the server; otherwise the request is a ping every
 *  [IDLE_MS]. Commands returned in the reply are executed here. */
class LiveDash(private val context: Context, private val session: CarSession) {

    companion object {
        private const val TAG = "LiveDash"
        /** Interval while nobody is watching. */
        const val IDLE_MS = 5_000L
        /** Push interval while a page is open. */
        const val WATCHED_MS = 1_000L
        /** Wait after a failed request; also the age limit for commands. */
        const val FAILED_MS = 30_000L
    }

    private var thread: Thread? = null
    @Volatile private var running = false
    // Route version last pushed; -1 forces a route push on the first push.
    private var sentRoute = -1
    private var watched = false

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "LiveDash").apply { isDaemon = true }.also { it.start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
    }

    /** livedash.php next to history.php of the shared history URL,
     *  or empty when that URL doesn't point at history.php. */
    private fun url(): String = YouTubeLinks.sharedHistoryUrl()
        .substringBefore('?')
        .replace("history.php", "livedash.php")
        .takeIf { it.endsWith("livedash.php") }
        .orEmpty()

    private fun loop() {
        while (running) {
            // Stays at FAILED_MS when the request throws, so failures back off for 30 s.
            var sleep = FAILED_MS
            try {
                val token = Account.token(context)
                val base = url()
                if (token.isNotEmpty() && base.isNotEmpty()) {
                    val body = JSONObject().put("token", token)
                    var pushedRoute = sentRoute
                    if (watched) {
                        val state = session.stateJson()
                        state.remove("notice")
                        body.put("action", "push").put("state", state)
                        val routeVersion = state.optJSONObject("nav")?.optInt("routeVersion") ?: 0
                        if (routeVersion != sentRoute) {
                            body.put("route", session.routeJson())
                            pushedRoute = routeVersion
                        }
                    } else {
                        body.put("action", "ping")
                    }
                    val reply = JSONObject(
                        Http.post(base, body.toString(), "application/json"))
                    // Set only after the post succeeds, so a failed push resends the route next
                    // time.
                    sentRoute = pushedRoute
                    val cmds = reply.optJSONArray("cmds")
                    for (i in 0 until (cmds?.length() ?: 0)) {
                        val cmd = cmds?.optJSONObject(i) ?: continue
                        // Commands older than FAILED_MS are skipped; one without "at" reads as 0
                        // and is always skipped.
                        if (System.currentTimeMillis() - cmd.optLong("at") < FAILED_MS) {
                            session.command(cmd)
                        }
                    }
                    val nowWatched = reply.optBoolean("watching")
                    sleep = when {
                        // Once watching starts, the next push runs at once.
                        nowWatched && !watched -> 0L // catch up at once
                        nowWatched -> WATCHED_MS
                        else -> IDLE_MS
                    }
                    watched = nowWatched
                } else {
                    // Without a token or a livedash URL, it only rechecks every IDLE_MS.
                    sleep = IDLE_MS
                }
            } catch (e: InterruptedException) {
                // stop() interrupts the thread; breaking here and during sleep ends the loop at
                // once.
                break
            } catch (e: Exception) {
                Log.w(TAG, "push failed: ${e.message}")
            }
            try {
                Thread.sleep(sleep)
            } catch (e: InterruptedException) {
                break
            }
        }
    }
}
