/*
 * Shows the car log from CarLog scrolled to its end, with clear and share actions. Share builds a
 * plain-text excerpt of tagged lines, plus a little heartbeat context before each crash, and sends
 * it through a chooser.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLog

/** View / clear / share the car log. */
class CarLogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carlog)
        AppHeader.attach(this)
        val logText = findViewById<TextView>(R.id.logText)
        val scroll = findViewById<ScrollView>(R.id.logScroll)
        fun show() {
            val t = CarLog.read(this)
            logText.text = if (t.isBlank()) getString(R.string.carlog_empty) else t
            // Posting defers the scroll until the new text is laid out, so it reaches the true
            // bottom.
            scroll.post { scroll.fullScroll(android.view.View.FOCUS_DOWN) }
        }
        show()
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.share).setOnClickListener {
            // Share a bounded, relevant excerpt (crash windows + errors/warnings), not the whole log.
            val all = CarLog.read(this).lines()
            val keep = HashSet<Int>()
            fun tagged(s: String) = listOf("  crash  ", "  error  ", "  warn  ", "ERROR ").any { it in s }
            all.indices.filterTo(keep) { tagged(all[it]) }
            for (c in all.indices.filter { "  crash  " in all[it] }) {      // a little before each crash, for context
                // Keeps the three nearest earlier heartbeat lines. For a crash at index 50 with
                // heartbeats at 10, 20, 30 and 40, indices 20, 30 and 40 are kept.
                all.indices.filter { it < c && "  info  alive, heap" in all[it] }.takeLast(3).forEach { keep.add(it) }
            }
            val relevant = keep.sorted().map { all[it] }
            // With no tagged lines the last 300 raw lines are sent. Otherwise only the last 200
            // kept lines are sent, in log order because the index set was sorted.
            val excerpt = (if (relevant.isEmpty()) all.takeLast(300) else relevant.takeLast(200)).joinToString("\n")
            val body = "myCarConnect report · phone app 1.33 · car app 0.0\n\n" + excerpt
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "myCarConnect report").putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(send, getString(R.string.carlog_share)))
        }
        findViewById<android.view.View>(R.id.clear).setOnClickListener { CarLog.clear(this); show() }
    }
}
