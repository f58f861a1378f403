/*
 * The launch screen. It asks the server whether this app has been replaced. A new app id from the
 * answer shows the new-app button. A JSONException while parsing means there is no replacement, so
 * the session opens. A network error shows the retry button, which comes back through
 * retryLoading. Opening the session goes to Login when no one is logged in. Otherwise it refreshes
 * the token and opens Home, or logs out and opens Login if the refresh fails.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.android.volley.VolleyError
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.fragments.StartFragment
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import org.json.JSONException

/**
 * The launcher: checks that this app is still the one to use, then opens the stored session
 * (Home) or Login.
 */
class StartActivity : BaseFragmentHolderActivity() {

    /** The store id of the app that replaces this one. */
    private var newAppId = ""

    /**
     * Looked up on each use. It is null when no StartFragment is in the container, and then the
     * calls on it are skipped.
     */
    private val startFragment: StartFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as? StartFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) showFragment(StartFragment(), false)
        // Runs on every creation, including after a recreation.
        checkUpdate()
    }

    /**
     * Returns an empty string until the server has named a new app.
     */
    fun getUri(): String = newAppId

    fun retryLoading() = checkUpdate()

    private fun checkUpdate() {
        mainApplication.webService.getDeprecated(object : ResponseListener<String> {
            override fun onResponse(response: String) {
                try {
                    // Any JSONException from this parse is taken to mean that the app is not
                    // replaced.
                    newAppId = ResponseParser.parseDeprecated(response, KEY_NEW_APP)
                    startFragment?.showNewAppButton()
                } catch (e: JSONException) {
                    openSession()
                }
            }

            override fun onErrorResponse(error: VolleyError?) {
                startFragment?.showRetry()
            }
        })
    }

    private fun openSession() {
        val session = mainApplication.sessionPreferences
        if (!session.isLoggedIn) {
            openAndFinish<LoginActivity>()
            return
        }
        // The token is refreshed before Home opens, and the new tokens are stored on success.
        mainApplication.webService.refreshToken(object : ResponseListener<String> {
            override fun onResponse(response: String) {
                session.storeTokens(response)
                openAndFinish<HomeActivity>()
            }

            override fun onErrorResponse(error: VolleyError?) {
                // If the refresh fails, the stored session is dropped, so the next launch also
                // starts at Login.
                session.logout()
                openAndFinish<LoginActivity>()
            }
        })
    }

    /**
     * Reified, so that startActivity can take the class of T. finish() keeps back from returning
     * to this launch screen.
     */
    private inline fun <reified T : android.app.Activity> openAndFinish() {
        startActivity<T>()
        finish()
    }

    companion object {
        const val KEY_NEW_APP = "new_app"
    }
}
