/*
 * The login form and the registration fragment share one screen. The back-stack count decides
 * which one is visible and which title is shown. A login stores the returned tokens, then loads
 * the profile through AuthRequestResponseListener, saves the default location and the wallet
 * balance, and opens Home. Opening registration also asks for location permission. A grant is
 * forwarded to every fragment that implements PermissionGrantedListener.
 */
package com.drasalia.android.londris

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.android.volley.VolleyError
import com.drasalia.android.londris.extensions.hasPermission
import com.drasalia.android.londris.extensions.lazyView
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.fragments.RegistrationFragment
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.PermissionGrantedListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.Translations

/** Email and password login, and the way to registration. */
class LoginActivity : FragmentActivity() {

    private val mainApplication get() = MainApplication.instance
    private val emailInput by lazyView<EditText>(R.id.input_email)
    private val passwordInput by lazyView<EditText>(R.id.input_password)
    private val loginForm by lazyView<View>(R.id.login_form)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.button_login).setOnClickListener {
            // The fields are read when the button is clicked, so whatever the user has typed by
            // then is sent.
            login(emailInput!!.text.toString(), passwordInput!!.text.toString())
        }
        findViewById<View>(R.id.button_register).setOnClickListener { openRegistration() }
        // also after a recreation (rotation), which restores the registration without a back stack change
        supportFragmentManager.addOnBackStackChangedListener { showRegistration(supportFragmentManager.backStackEntryCount > 0) }
        // Sets the starting state. With an empty back stack (count 0), the login form is shown
        // with the login title.
        showRegistration(supportFragmentManager.backStackEntryCount > 0)
    }

    /**
     * GONE rather than INVISIBLE, so the hidden form takes up no space above the registration
     * fragment.
     */
    private fun showRegistration(shown: Boolean) {
        loginForm?.visibility = if (shown) View.GONE else View.VISIBLE
        title = Translations(this)[if (shown) "register" else "login"]
    }

    /**
     * Adding to the back stack lets back pop the registration. The count then falls to 0, and the
     * listener shows the login form again. commit() is asynchronous, so the listener runs after
     * this method returns.
     */
    private fun openRegistration() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, RegistrationFragment())
            .addToBackStack(null)
            .commit()
        // Only fine location is checked, but fine and coarse are both requested.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and it belongs to ACCESS_FINE_LOCATION, the first
        // permission requested. A cancelled request gives empty results, firstOrNull() returns
        // null, and nothing is forwarded.
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            supportFragmentManager.fragments.filterIsInstance<PermissionGrantedListener>().forEach { it.onLocationPermissionGranted() }
        }
    }

    private fun login(email: String, password: String) {
        mainApplication.webService.login(email, password, object : ResponseListener<String> {
            override fun onResponse(response: String) {
                // The tokens are stored before the profile request goes out.
                mainApplication.sessionPreferences.storeTokens(response)
                mainApplication.webService.getProfileData(ProfileListener())
            }

            override fun onErrorResponse(error: VolleyError?) {
                // Failed logins only show a toast, so the form stays filled in for another try.
                ToastHelper.show(this@LoginActivity, ResponseParser.parseErrorMessage(error))
            }
        })
    }

    /** Keeps the user's default location and wallet balance, then opens Home. */
    inner class ProfileListener : AuthRequestResponseListener(mainApplication) {
        /**
         * Sends the profile request again with a new listener when the base listener asks for a
         * restart.
         */
        override fun onRestartRequest() {
            mainApplication.webService.getProfileData(ProfileListener())
        }

        override fun onResponse(response: String) {
            val user = ResponseParser.parseUser(response)
            mainApplication.userPreferences.defaultLocationId = user.locationId
            mainApplication.userPreferences.walletBalance = user.walletBalance
            startActivity<HomeActivity>()
            // Finishing Login means back from Home leaves the app instead of returning to the
            // form.
            finish()
        }
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches to recognise its own request.
         */
        private const val REQUEST_LOCATION = 1
    }
}
