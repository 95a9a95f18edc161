/*
 * Runs a small HTTP/1.1 server: a daemon thread accepts connections and hands each one to a fixed
 * pool of worker threads. Each worker reads one request line and skips the headers. It then either
 * sends a single reply (the page, a timestamped JSON snapshot or an error) and closes, or keeps
 * the socket open as an event stream that polls the snapshot every 500 ms. start sets the server
 * socket and pool together and stop clears them, and an open stream ends once running turns false.
 * A companion helper lists the device's non-loopback IPv4 addresses.
 */
package com.obtevan.myandroidauto

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A tiny read-only HTTP server for the live-share page.
 *
 * Serves one page, a JSON snapshot and a Server-Sent Events stream that
 * pushes the snapshot to the browser.
 */
class WebShare(
    private val page: () -> ByteArray,
    private val snapshot: () -> String
) {

    /**
     * Null until start binds it, and null again after stop; running is derived from it.
     */
    private var server: ServerSocket? = null
    private var pool: ThreadPoolExecutor? = null

    /**
     * Volatile so that other threads see the value written inside the synchronized start.
     */
    @Volatile
    var port: Int = 0
        private set

    /**
     * Number of open event streams, shared by the worker threads; each stream adds one on entry
     * and removes it in a finally block.
     */
    private val streams = AtomicInteger(0)

    /**
     * False before start and after stop, because stop closes the socket and then nulls it; the
     * event loops poll this to end.
     */
    val running: Boolean get() = server?.isClosed == false

    @Synchronized
    @Throws(IOException::class)
    fun start(port: Int) {
        // Stopping first closes any earlier socket and pool, so start can be called again, for
        // example with a new port.
        stop()
        val s = ServerSocket().apply {
            // Lets a restart bind the port again while old connections are still in TIME_WAIT.
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        // Records the port as it was passed in, not as read back from the bound socket.
        this.port = port
        server = s
        // Four threads with a queue of eight when MAX_CLIENTS is 4, so a 13th connection in
        // progress at the same time is rejected; each event stream holds a worker for its whole
        // life.
        val exec = ThreadPoolExecutor(
            MAX_CLIENTS, MAX_CLIENTS, 30, TimeUnit.SECONDS, ArrayBlockingQueue(MAX_CLIENTS * 2)
        )
        pool = exec
        // The loop captures s and exec locally, so a later start cannot redirect it; being a
        // daemon, it does not keep the process alive.
        Thread({
            while (!s.isClosed) {
                val socket = try {
                    s.accept()
                } catch (_: Exception) {
                    // accept throws once stop closes the socket, and that is how this loop ends.
                    break
                }
                try {
                    exec.execute { handle(socket) }
                } catch (_: RejectedExecutionException) {
                    // Busy — drop it rather than queue unbounded work.
                    try { socket.close() } catch (_: Exception) { }
                }
            }
        }, "web-share").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        // Closing the socket unblocks accept; shutdownNow interrupts the workers, which ends a
        // sleeping event loop through InterruptedException.
        try { server?.close() } catch (_: Exception) { }
        server = null
        pool?.shutdownNow()
        pool = null
    }

    /**
     * For the snapshot {"a":1} at time 5 this returns {"t":5,"a":1}; it relies on the snapshot
     * text starting with "{".
     */
    private fun json(): String {
        val s = snapshot()
        // Prepend a timestamp to the snapshot object.
        return "{\"t\":${System.currentTimeMillis()}," + s.removePrefix("{")
    }

    private fun handle(socket: Socket) {
        socket.use { s ->
            try {
                // A client that never sends its request line frees its worker after 5 seconds.
                s.soTimeout = 5000
                val input = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.US_ASCII))
                // A null line means the client closed at once; socket.use still closes the socket.
                val requestLine = input.readLine() ?: return
                // Drain headers; ignore their content (read-only, single page).
                while (true) {
                    val h = input.readLine() ?: break
                    if (h.isEmpty()) break
                }
                // "GET /data.json?x=1 HTTP/1.1" gives the method GET and the path /data.json once
                // the query is cut off.
                val parts = requestLine.split(' ')
                val method = parts.getOrNull(0).orEmpty()
                val path = parts.getOrNull(1).orEmpty().substringBefore('?')

                val out = s.getOutputStream()
                if (method != "GET" && method != "HEAD") {
                    reply(out, 405, "text/plain", "Read-only".toByteArray(), head = false)
                    return
                }

                // HEAD sends the headers, including the full Content-Length, but no body.
                when (path) {
                    "/events" -> events(s, out)
                    "/data.json" -> reply(out, 200, "application/json; charset=utf-8",
                        json().toByteArray(Charsets.UTF_8), head = method == "HEAD")
                    "/", "/index.html" -> reply(out, 200, "text/html; charset=utf-8",
                        page(), head = method == "HEAD")
                    else -> reply(out, 404, "text/plain", "Not found".toByteArray(), head = false)
                }
            } catch (_: Exception) {
                // Client hung up mid-request — nothing to do.
            }
        }
    }

    @Throws(IOException::class)
    private fun events(s: Socket, out: OutputStream) {
        // Allows at most 3 streams: a 4th raises the count to 4, takes it back and gets a 503.
        // With MAX_CLIENTS at 4, one worker is left that no stream holds.
        if (streams.incrementAndGet() > 3) {
            streams.decrementAndGet()
            reply(out, 503, "text/plain", "Too many viewers".toByteArray(), head = false)
            return
        }
        try {
            // The retry field tells the browser to reconnect after 2000 ms; there is no
            // Content-Length because the stream has no set end.
            out.write(
                ("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/event-stream\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Connection: keep-alive\r\n" +
                        "Access-Control-Allow-Origin: *\r\n\r\n" +
                        "retry: 2000\n\n").toByteArray(Charsets.UTF_8)
            )
            out.flush()
            var last = ""
            var lastSent = 0L
            // A write to a client that has gone throws SocketException, which also ends the loop.
            while (!s.isClosed && running) {
                val now = snapshot()
                val tNow = System.currentTimeMillis()
                // Push when the value changed, and at least every 3s as a liveness ping.
                if (now != last || tNow - lastSent > 3000) {
                    last = now
                    lastSent = tNow
                    val payload = "{\"t\":$tNow," + now.removePrefix("{")
                    out.write(("data: $payload\n\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                Thread.sleep(500)
            }
        } catch (_: SocketException) {
            // Viewer disconnected.
        } catch (_: InterruptedException) {
        } finally {
            // Runs on every way out, including an IOException that propagates, so the slot is
            // always given back.
            streams.decrementAndGet()
        }
    }

    @Throws(IOException::class)
    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray, head: Boolean) {
        // Any code other than 200, 404 or 405 is labelled Service Unavailable; here that is only
        // 503.
        val status = when (code) {
            200 -> "OK"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Service Unavailable"
        }
        // Connection: close matches socket.use closing the socket after this one reply.
        val header = "HTTP/1.1 $code $status\r\n" +
                "Content-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n"
        out.write(header.toByteArray(Charsets.UTF_8))
        if (!head) out.write(body)
        out.flush()
    }

    companion object {
        const val DEFAULT_PORT = 8080
        /** Worker threads serving client connections. */
        const val MAX_CLIENTS = 4

        /**
         * The phone's IPv4 addresses on interfaces that are up, not loopback
         * and not named like a cellular or virtual interface.
         */
        fun addresses(): List<String> {
            return try {
                // Keeps interfaces that are up, not loopback, and whose name starts with no
                // CELLULAR prefix; then keeps their IPv4 addresses, drops blanks and removes
                // duplicates.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .filter { ni -> CELLULAR.none { ni.name.startsWith(it) } }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .map { it.hostAddress.orEmpty() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            } catch (_: Exception) {
                // Any exception while enumerating gives an empty list instead of propagating.
                emptyList()
            }
        }

        /**
         * Matched as prefixes, so "rmnet" also covers "rmnet_data0"; "v4-rmnet" needs its own
         * entry because it does not start with "rmnet".
         */
        private val CELLULAR = listOf("rmnet", "ccmni", "pdp", "v4-rmnet", "dummy", "tun")
    }
}
