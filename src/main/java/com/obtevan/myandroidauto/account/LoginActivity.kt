/*
 * Runs an email sign-in in one activity: the email step asks Account to send a code, the code step
 * verifies it, and a new account goes through a details step before entry. Every server call goes
 * through runWork, which sets busy, runs the call on a new thread and posts the result back to the
 * main looper; there done advances step and show redraws the views for it. handOver runs on that
 * worker thread to swap local data for the account's and save the session, then restartApp ends
 * the process so the app starts fresh. The companion gives other screens the first-open check,
 * log-out and account deletion, each following the same stop-service, swap-data, restart order.
 */
package com.obtevan.myandroidauto.account

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obtevan.myandroidauto.AppHeader
import com.obtevan.myandroidauto.R
import org.json.JSONObject

/**
 * The sign-in screen.
 *
 * Three steps on one screen: type the email the code goes to, then the
 * six-digit code, then - only for a new account - a name and mobile number.
 * Returning users get the code and are in.
 */
class LoginActivity : Activity() {

    /**
     * Steps are plain Ints compared in show, next, verify and onBackPressed; their values only
     * need to differ, since nothing orders or counts them.
     */
    private val STEP_EMAIL = 0
    private val STEP_NEW = 1
    private val STEP_CODE = 2

    /**
     * step and busy are read and written only on the main thread: runWork sets busy before
     * starting its thread and clears it inside the posted block.
     */
    private var step = STEP_EMAIL
    @JvmField var busy = false

    /**
     * Bound to the main looper so runWork's worker thread can hand its outcome back to the UI
     * thread.
     */
    @JvmField val main = Handler(Looper.getMainLooper())

    /** The token returned by verify, held while the details step runs. */
    private var pendingToken = ""

    /**
     * These views are assigned in onCreate before show first runs; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var email: EditText
    private lateinit var newBox: LinearLayout
    private lateinit var name: EditText
    private lateinit var mobile: EditText
    private lateinit var codeBox: LinearLayout
    private lateinit var code: EditText
    lateinit var message: TextView
    private lateinit var resend: TextView
    private lateinit var button: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // density turns every dp size below into pixels: 24 dp at density 2.0 gives 48 px, and
        // toInt drops fractions, so 14 × 2.75 = 38.5 becomes 38.
        val density = resources.displayMetrics.density

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * density).toInt(), (20 * density).toInt(), (24 * density).toInt(), (24 * density).toInt())
        }

        column.addView(TextView(this).apply {
            text = getString(R.string.login_title)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
        })

        column.addView(TextView(this).apply {
            text = getString(R.string.login_hint)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 15f
        }, layoutParams(density, top = 6))

        // email stays visible on every step, but show disables it off the email step, so the
        // address verify reads back is the one the code was sent to.
        email = field(density, R.string.login_email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        column.addView(email, layoutParams(density, top = 24))

        // newBox and codeBox both start GONE; show makes at most one of them visible, matching
        // step.
        newBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        newBox.addView(TextView(this).apply {
            text = getString(R.string.login_new)
            setTextColor(0xFF00E5A0.toInt())
            textSize = 15f
        }, layoutParams(density, top = 16))
        name = field(density, R.string.login_name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        newBox.addView(name, layoutParams(density))
        mobile = field(density, R.string.login_mobile, InputType.TYPE_CLASS_PHONE)
        newBox.addView(mobile, layoutParams(density))

        codeBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        codeBox.addView(TextView(this).apply {
            text = getString(R.string.login_code_sent)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 15f
        }, layoutParams(density, top = 16))
        code = field(density, R.string.login_code, InputType.TYPE_CLASS_NUMBER)
        code.textSize = 24f
        code.letterSpacing = 0.3f
        code.gravity = android.view.Gravity.CENTER
        codeBox.addView(code, layoutParams(density))
        resend = TextView(this).apply {
            text = getString(R.string.login_resend)
            setTextColor(0xFF00E5A0.toInt())
            textSize = 15f
            setPadding(0, (12 * density).toInt(), 0, (4 * density).toInt())
            // The resend link calls start directly rather than next, so message is not cleared
            // first; start repeats the email check and, on success, clears the typed code and
            // reports the resend.
            setOnClickListener { if (!busy) start(resend = true) }
        }
        codeBox.addView(resend, layoutParams(density, top = 4))
        // Both boxes get a zero top margin because their first rows carry a 16 dp gap; since only
        // one is visible at a time, their order in column does not change what the user sees.
        column.addView(codeBox, layoutParams(density, top = 0))
        column.addView(newBox, layoutParams(density, top = 0))

        button = Button(this).apply {
            isAllCaps = false
            textSize = 17f
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                cornerRadius = 30 * density
                setColor(0xFF1FA37A.toInt())
            }
            setOnClickListener { next() }
        }
        column.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * density).toInt()).apply {
            topMargin = (24 * density).toInt()
        })

        message = TextView(this).apply {
            setTextColor(0xFFFFB74D.toInt())
            textSize = 15f
        }
        column.addView(message, layoutParams(density, top = 16))

        column.addView(TextView(this).apply {
            text = getString(R.string.login_guest)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setPadding((14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt())
            // The guest link only finishes the activity; no account state is touched.
            setOnClickListener { finish() }
        }, layoutParams(density, top = 8))

        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF101418.toInt())
            addView(column)
        })

        // show runs last so the initial email-step layout, button label and alpha are applied once
        // every view exists.
        AppHeader.attach(this, false)
        show()
    }

    // -- building blocks -----------------------------------------------------

    private fun field(density: Float, hint: Int, type: Int) = EditText(this).apply {
        // Shared factory for the three inputs: single-line, 14 dp padding and a rounded background
        // whose radius is also scaled by density.
        setHint(hint)
        inputType = type
        isSingleLine = true
        setTextColor(0xFFFFFFFF.toInt())
        setHintTextColor(0xFF8E9AA3.toInt())
        textSize = 17f
        setPadding((14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt(), (14 * density).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 14 * density
            setColor(0xFF1B2228.toInt())
        }
    }

    /**
     * top is in dp and defaults to 12; width always matches the parent and height wraps content.
     */
    private fun layoutParams(density: Float, top: Int = 12) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (top * density).toInt()
        }

    // -- state ---------------------------------------------------------------

    fun show() {
        // Every visible state is derived from step and busy alone, so callers change those fields
        // and then call show rather than editing views.
        newBox.visibility = if (step == STEP_NEW) View.VISIBLE else View.GONE
        codeBox.visibility = if (step == STEP_CODE) View.VISIBLE else View.GONE
        email.isEnabled = step == STEP_EMAIL

        button.text = when (step) {
            STEP_EMAIL -> getString(R.string.login_send_code)
            STEP_NEW -> getString(R.string.login_save_profile)
            else -> getString(R.string.login_verify)
        }
        // busy only dims the button; repeat clicks are blocked by the busy checks in next and the
        // resend listener, not by disabling the view.
        button.alpha = if (busy) 0.5f else 1f
    }

    // -- the three steps -----------------------------------------------------

    private fun next() {
        // A tap while a request is in flight is ignored; message is cleared so an old error does
        // not linger over the new attempt.
        if (busy) return
        message.text = ""
        when (step) {
            STEP_EMAIL -> start(resend = false)
            STEP_NEW -> saveProfile()
            STEP_CODE -> verify()
        }
    }

    /** Ask the server for a code and move to the code step. */
    private fun start(resend: Boolean) {
        val address = email.text.toString().trim()
        // Checked on the UI thread before any network work; an address failing
        // Patterns.EMAIL_ADDRESS sets the message and leaves step unchanged.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            message.text = getString(R.string.login_bad_email)
            return
        }

        // done runs only on success; on failure runWork shows the error and step stays where it
        // was, so the user can retry.
        runWork(work = { Account.sendCode(address) }, done = {
            step = STEP_CODE
            code.text = null
            code.requestFocus()
            if (resend) message.text = getString(R.string.login_resent)
            show()
        })
    }

    /** Send the name and mobile a first-time user just typed, then restart in. */
    private fun saveProfile() {
        val nameText = name.text.toString().trim()
        val mobileText = mobile.text.toString().trim()
        // Both fields are trimmed first, so a name of only spaces counts as empty; a mobile of
        // "12345" (5 characters) is refused while "123456" passes.
        if (nameText.isEmpty() || mobileText.length < 6) {
            message.text = getString(R.string.login_need_details)
            return
        }

        // pendingToken is copied into a local before the worker thread starts, so the thread sends
        // the value verify stored.
        val token = pendingToken
        // handOver runs inside the same worker job, so the restart happens only if the profile
        // call and every step of handOver finish without throwing.
        runWork(work = {
            val body = JSONObject().put("token", token).put("name", nameText).put("mobile", mobileText)
            val user = Account.call("profile", body).getJSONObject("user")
            handOver(token, user)
        }, done = { restartApp(this) })
    }

    /**
     * Two outcomes:
     * a returning user hands over and restarts into the app;
     * a newcomer moves on to the details step with the token kept.
     */
    private fun verify() {
        val typed = code.text.toString().trim()
        // Only length is checked locally, so "12345" is refused here; whether the code is right is
        // left to the server.
        if (typed.length != 6) {
            message.text = getString(R.string.login_bad_code)
            return
        }

        val address = email.text.toString().trim()
        // work returns Pair(token, flag): a null flag means the server reported needsProfile, true
        // means handOver already ran on this thread; done destructures the pair on the main
        // thread.
        runWork(work = {
            val body = JSONObject().put("email", address).put("code", typed)
            val result = Account.call("verify", body)
            val token = result.getString("token")
            if (result.optBoolean("needsProfile")) {
                // Pair(token, null) = a newcomer: stay on this screen and ask
                // for their details with the token still in hand. Only an
                // existing account is handed over and restarted.
                return@runWork Pair(token, null as Boolean?)
            }
            handOver(token, result.getJSONObject("user"))
            Pair(token, true as Boolean?)
        }, done = { (token, complete) ->
            if (complete == true) {
                // restartApp ends the process, so nothing after it in this branch runs.
                restartApp(this)
            } else {
                // The token is kept so saveProfile can send it; email stays disabled on the
                // details step.
                pendingToken = token
                step = STEP_NEW
                name.requestFocus()
                show()
            }
        })
    }

    // -- plumbing ------------------------------------------------------------

    /**
     * Enter the account: fetch its stored data, upload this device's data
     * if the account has none yet, and keep the session. Called from a job
     * that is already off the UI thread.
     */
    fun handOver(token: String, user: JSONObject) {
        // Fetched first, so a failure here throws before the service is stopped or any local data
        // changes, and runWork shows the error.
        val stored = Account.call("get", JSONObject().put("token", token)).optJSONObject("data")

        val context = applicationContext

        // Stop the car link service before the data is swapped.
        try {
            // Any exception from starting the service is swallowed so the data swap continues.
            context.startService(
                android.content.Intent(context, com.obtevan.myandroidauto.carlink.CarLinkService::class.java)
                    .setAction("com.obtevan.myandroidauto.carlink.STOP"))
        } catch (_: Exception) {
        }

        // Keep the guest's data so logging out can restore it.
        UserData.keepGuestData(context)

        // Three cases: the account has data, which restore applies; it has none and the phone's
        // data is unclaimed, where only the tripsync preferences are cleared and the rest is left
        // for the upload below; otherwise UserData.clear runs. claimPhoneData then marks the
        // phone, so only the first account takes the middle path.
        if (stored != null) {
            UserData.restore(context, stored)
        } else if (!Account.phoneDataClaimed(context)) {
            // First account on this phone: claim the pre-signup data.
            context.getSharedPreferences("tripsync", 0).edit().clear().commit()
        } else {
            UserData.clear(context)
        }
        Account.claimPhoneData(context)

        // The session is saved only after the data swap, so an exception above leaves the user
        // signed out.
        Account.saveLogin(context, token, user)

        // An account with no stored data receives this phone's data; an upload failure is ignored
        // so sign-in still completes.
        if (stored == null) {
            try {
                UserData.upload(context)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Generic over the work result so verify can return its Pair while the other steps return
     * Unit.
     */
    private fun <T> runWork(work: () -> T, done: (T) -> Unit) {
        busy = true
        show()
        Thread {
            // Only Exception is caught and wrapped; on failure done never runs and the message
            // falls back to login_failed when the exception has none.
            val outcome = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure<T>(e)
            }
            // busy is reset and show called before done, so the show inside done also sees busy
            // false.
            main.post {
                busy = false
                show()
                outcome.onSuccess { done(it) }
                outcome.onFailure { message.text = it.message ?: getString(R.string.login_failed) }
            }
        }.start()
    }

    /**
     * On the email or details step back falls through to the default and closes the activity, so
     * any pendingToken from verify is dropped with it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From the code step, back returns to the email entry rather than
        // leaving a login screen the user has half filled in.
        if (step == STEP_CODE) {
            step = STEP_EMAIL
            // Clears any error or resend notice left from the code step.
            message.text = ""
            show()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Should the very next launch offer sign-in?
         *
         * Returns true once - on the first open - and then never again, so a
         * guest who taps "continue without signing in" is not asked every
         * time. Signed-in users are never asked.
         */
        fun firstOpen(context: Context): Boolean {
            // A signed-in user returns before the flag is touched, so it is only set while logged
            // out.
            if (Account.loggedIn(context)) return false

            val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
            // The flag is written with apply; the shared in-memory preferences see it at once, so
            // a second call in the same process already returns false.
            if (prefs.getBoolean("offered", false)) return false

            // Mark as offered now, even if the user backs out without deciding.
            prefs.edit().putBoolean("offered", true).apply()
            return true
        }

        /**
         * Reopen MainActivity in a fresh process after a sign-in, sign-out
         * or deletion.
         */
        fun restartApp(activity: android.app.Activity) {
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, finishAffinity closes
            // this task's activities, and exit(0) ends the process so everything reloads from
            // storage on the next start.
            activity.startActivity(android.content.Intent(activity, com.obtevan.myandroidauto.MainActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finishAffinity()
            Runtime.getRuntime().exit(0)
        }

        /**
         * Delete the account on the server, then return to the guest's data
         * and restart. onError receives the message if the server call fails.
         */
        fun deleteAccount(activity: android.app.Activity, onError: (String) -> Unit) {
            val context = activity.applicationContext
            Thread {
                val error = try {
                    // The delete call is the only network step; any exception becomes the string
                    // passed to onError on the main thread.
                    Account.call("delete", JSONObject().put("token", Account.token(context)))
                    null
                } catch (e: Exception) {
                    e.message ?: "Could not reach the server"
                }
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // On failure nothing local changes, so the user stays signed in.
                    if (error != null) {
                        onError(error)
                        return@post
                    }
                    // Same as logging out, once the server copy is gone.
                    try {
                        activity.startService(
                            android.content.Intent(activity, com.obtevan.myandroidauto.carlink.CarLinkService::class.java)
                                .setAction("com.obtevan.myandroidauto.carlink.STOP"))
                    } catch (_: Exception) {
                    }
                    // Teardown runs on the main thread in the same order as logOut: stop the
                    // service, restore guest data, clear the video preferences, forget the
                    // session, restart.
                    UserData.restoreGuestData(context)
                    context.getSharedPreferences("video", android.content.Context.MODE_PRIVATE).edit().clear().commit()
                    Account.forget(context)
                    restartApp(activity)
                }
            }.start()
        }

        /**
         * Save this phone's data to the account, revoke the token, leave the
         * account, and move on to guest mode.
         *
         * onError receives the message if the upload fails; the session is
         * then left intact for a retry.
         */
        fun logOut(activity: android.app.Activity, onError: (String) -> Unit) {
            val context = activity.applicationContext
            Thread {
                // First upload the local data to the account.
                val error = try {
                    // The upload must succeed before anything else happens; if it throws, onError
                    // gets the message and the session stays.
                    UserData.upload(context)
                    null
                } catch (e: Exception) {
                    e.message ?: "Could not reach the server"
                }
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    if (error != null) {
                        onError(error)
                        return@post
                    }
                    // Read before Account.forget below, which the revoke thread would otherwise
                    // run after.
                    val token = Account.token(context)
                    // Revoke the token server-side; failures are ignored.
                    Thread {
                        // The revoke runs on its own thread alongside teardown; the process exit
                        // in restartApp, posted 1500 ms later, ends it if it is still running.
                        try {
                            Account.call("logout", JSONObject().put("token", token))
                        } catch (_: Exception) {
                        }
                    }.start()
                    // Stop the car link service before the data is swapped.
                    try {
                        activity.startService(
                            android.content.Intent(activity, com.obtevan.myandroidauto.carlink.CarLinkService::class.java)
                                .setAction("com.obtevan.myandroidauto.carlink.STOP"))
                    } catch (_: Exception) {
                    }
                    // Return to the guest's data and clear the video prefs.
                    UserData.restoreGuestData(context)
                    context.getSharedPreferences("video", android.content.Context.MODE_PRIVATE).edit().clear().commit()
                    Account.forget(context)
                    // Restart after a short delay.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ restartApp(activity) }, 1500)
                }
            }.start()
        }
    }
}
