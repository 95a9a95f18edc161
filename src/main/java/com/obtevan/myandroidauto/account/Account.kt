package com.obtevan.myandroidauto.account

import android.content.Context
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.video.YouTubeLinks
import java.io.IOException
import org.json.JSONObject

/**
 * The saved login, and the calls to the account endpoint. The calls go over
 * the network and block, so they must not run on the main thread.
 */
object Account {
    private const val PREFS = "account"

    /**
     * Written by load, saveLogin and forget and read without a lock, so other threads see the
     * latest value. Only this object can set it.
     */
    @Volatile
    var currentToken: String = ""
        private set

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(context: Context): String = prefs(context).getString("token", "").orEmpty()

    fun loggedIn(context: Context): Boolean = token(context).isNotEmpty()

    fun name(context: Context): String = prefs(context).getString("name", "").orEmpty()

    fun email(context: Context): String = prefs(context).getString("email", "").orEmpty()

    fun mobile(context: Context): String = prefs(context).getString("mobile", "").orEmpty()

    fun userId(context: Context): String = prefs(context).getString("id", "").orEmpty()

    fun load(context: Context) {
        currentToken = token(context)
    }

    /** The same host and folder as the video history. */
    fun url(): String = YouTubeLinks.sharedHistoryUrl().replace("history.php", "account.php")

    /** One call to the endpoint. Blocks, so it must not run on the main thread. */
    fun call(action: String, body: JSONObject = JSONObject()): JSONObject {
        // An empty URL means no server is set. It is reported as an IOException so callers handle
        // it like a network failure.
        val url = url().takeIf { it.isNotEmpty() }
            ?: throw IOException("No server is set for accounts");
        // Changes the caller's object and overwrites any "action" key it already had.
        body.put("action", action)
        return try {
            JSONObject(Http.post(url, body.toString(), "application/json"))
        } catch (e: IOException) {
            // The error message may carry a JSON body with an "error" field.
            // Keep the reason and drop the wrapper around it, so the message
            // can be read.
            val text = e.message.orEmpty()
            val reason = try {
                JSONObject(text).optString("error")
            } catch (ignored: Exception) {
                // Used when the message is not valid JSON. Takes the text after the opening
                // "error":", drops a closing "}, turns escaped \r, \n and \/ back into plain text,
                // and appends an ellipsis to show the reason may be incomplete.
                Regex("""^\{"error":"(.*)""").find(text)?.groupValues?.get(1)
                    ?.removeSuffix("\"}")?.replace("\\r", "")?.replace("\\n", " ")
                    ?.replace("\\/", "/")?.let { "$it…" }
            }
            // An empty or missing reason falls back to the original message.
            throw IOException(reason.orEmpty().ifEmpty { e.message ?: "Could not reach the server" })
        }
    }

    /** Asks the server to e-mail a sign-in code to the address. Blocks like call. */
    fun sendCode(email: String): JSONObject = call("start", JSONObject().put("email", email))

    fun saveLogin(context: Context, token: String, user: JSONObject) {
        prefs(context).edit()
            .putString("token", token)
            .putString("id", user.optString("id"))
            .putString("name", user.optString("name"))
            .putString("email", user.optString("email"))
            .putString("mobile", user.optString("mobile"))
            .commit()
        currentToken = token
    }

    /**
     * Keeps the saved token and id.
     */
    fun saveUser(context: Context, user: JSONObject) {
        prefs(context).edit()
            .putString("name", user.optString("name"))
            .putString("email", user.optString("email"))
            .putString("mobile", user.optString("mobile"))
            .commit()
    }

    /**
     * Only login keys are removed. "claimed" and "uploadedAt" survive a logout.
     */
    fun forget(context: Context) {
        prefs(context).edit()
            .remove("token").remove("id").remove("name").remove("email").remove("mobile")
            .commit()
        currentToken = ""
    }

    fun phoneDataClaimed(context: Context): Boolean =
        prefs(context).getBoolean("claimed", false)

    /** Marks the phone's data as claimed. */
    fun claimPhoneData(context: Context) {
        prefs(context).edit().putBoolean("claimed", true).commit()
    }
}
