package com.drasalia.android.londris

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.fragments.BaseFragment
import com.drasalia.android.londris.stubs.LaundromatStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the app against the stand-in backend, as a user would, step by step. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTestSupport {

    val backend: LaundromatStandIn = LaundromatStandIn.shared()
    val app: MainApplication get() = MainApplication.instance

    @Before
    fun resetBackend() {
        backend.reset()
    }

    /** Lets the main looper and the clock run until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Waits until the activity opens the next screen, checks which one, and opens it. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        var next: Intent? = null
        waitUntil("${type.simpleName} to open") {
            next = next ?: shadowOf(from).nextStartedActivity
            next != null
        }
        assertEquals(type.name, next!!.component?.className)
        return launch(type, next)
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitForToast(text: String) = waitUntil("toast \"$text\"") { lastToast() == text }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun isShown(activity: Activity, id: Int): Boolean = activity.findViewById<View>(id)?.visibility == View.VISIBLE

    /** Every text on the screen, top to bottom. */
    fun screenTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Logs the seeded user in through the login screen and returns Home. */
    fun loginToHome(email: String = "demo@example.com", password: String = "secret1"): HomeActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.input_email).text = email
        login.findViewById<TextView>(R.id.input_password).text = password
        click(login, R.id.button_login)
        return follow(login, HomeActivity::class.java).also { waitForHome(it) }
    }

    /** Waits until the screen's requests are answered: no progress shown and no new call for a while. */
    fun settle(activity: Activity) {
        var seen = -1
        var quiet = 0
        waitUntil("${activity.javaClass.simpleName} to settle") {
            val overlay = activity.window.decorView.findViewWithTag<View>(BaseFragment.PROGRESS_TAG)
            val count = backend.requests().size
            quiet = if (count == seen && overlay?.visibility != View.VISIBLE) quiet + 1 else 0
            seen = count
            Thread.sleep(20)
            quiet >= 10
        }
    }

    fun waitForHome(home: HomeActivity) {
        waitUntil("a checkout session") { app.sessionPreferences.sessionID.isNotEmpty() }
        settle(home)
    }
}
