/*
 * Robolectric tests of what StartActivity opens for each backend state and of the login session:
 * refused logins, access tokens refreshed on expiry, and logging out when a refresh is refused or
 * the drawer asks. Each test sets the backend's state before launching, follows the activities
 * that open in turn, and checks the tokens kept in app.sessionPreferences.
 */
package com.drasalia.android.londris

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Start, login and the session. */
class StartAndSessionTest : AppTestSupport() {

    @Test
    fun firstStartReachesLogin() {
        val start = launch(StartActivity::class.java)
        follow(start, LoginActivity::class.java)
        // The start screen finishes itself once login opens.
        assertTrue(start.isFinishing)
    }

    @Test
    fun replacementAppShowsNewAppButtonThatOpensItsStorePage() {
        // A replacement app named by the backend turns the start screen into a notice whose button
        // opens that app's store page.
        backend.setReplacementApp("com.example.newwash")
        val start = launch(StartActivity::class.java)
        waitUntil("new app button") { isShown(start, R.id.deprecated_retry) }
        click(start, R.id.newApp)
        // The market link carries the replacement's package name as its id.
        assertEquals("market://details?id=com.example.newwash", shadowOf(start).nextStartedActivity.dataString)
    }

    @Test
    fun stoppedBackendShowsRetryAndRetryGoesOnOnceItIsBack() {
        backend.setDown(true)
        val start = launch(StartActivity::class.java)
        // With the backend stopped, the start screen shows its retry view instead of moving on.
        waitUntil("retry") { isShown(start, R.id.w_retry) }
        backend.setDown(false)
        // Retrying once the backend is back goes on to login.
        click(start, R.id.retry)
        follow(start, LoginActivity::class.java)
    }

    @Test
    fun storedSessionIsRefreshedAndOpensHome() {
        loginToHome()
        // loginToHome leaves a stored session; starting again must refresh it, so the access token
        // differs afterwards.
        val oldAccessToken = app.sessionPreferences.accessToken
        follow(launch(StartActivity::class.java), HomeActivity::class.java)
        assertFalse(oldAccessToken == app.sessionPreferences.accessToken)
    }

    @Test
    fun refusedLoginShowsTheServersMessage() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.input_email).text = "demo@example.com"
        login.findViewById<TextView>(R.id.input_password).text = "wrong"
        click(login, R.id.button_login)
        waitForToast("Invalid username and password combination")
        // A refused login stores no access token.
        assertNull(app.sessionPreferences.accessToken)
    }

    @Test
    fun loginKeepsTheProfileAndAnExpiredTokenIsRefreshedAndTheCallRepeated() {
        val home = loginToHome()
        // Default location 1 and wallet balance 20.00 come from the demo user's profile, kept at
        // login.
        assertEquals(1L, app.userPreferences.defaultLocationId)
        assertEquals("20.00", app.userPreferences.walletBalance)
        // The expired token makes the profile call fail first; the app refreshes and repeats it,
        // so the name still appears.
        backend.expireAccessTokens()
        val profile = follow(home.also { it.onOptionsItemSelected(RoboMenuItem(BaseDrawerActivity.MENU_PROFILE)) }, ProfileActivity::class.java)
        waitUntil("profile after refresh") { text(profile, R.id.input_first_name) == "Demo" }
        assertTrue(backend.requests().contains("POST /oauth/token"))
    }

    @Test
    fun refusedRefreshLogsOutToLogin() {
        val home = loginToHome()
        backend.expireAccessTokens()
        // With the refresh token revoked too, the refresh fails and the app falls back to login,
        // clearing the refresh token.
        backend.revokeRefreshTokens()
        home.onOptionsItemSelected(RoboMenuItem(BaseDrawerActivity.MENU_ORDER_HISTORY))
        val history = follow(home, OrderHistoryActivity::class.java)
        follow(history, LoginActivity::class.java)
        assertNull(app.sessionPreferences.refreshToken)
    }

    @Test
    fun logOutFromTheDrawer() {
        val home = loginToHome()
        home.onOptionsItemSelected(RoboMenuItem(BaseDrawerActivity.MENU_LOGOUT))
        follow(home, LoginActivity::class.java)
        assertFalse(app.sessionPreferences.isLoggedIn)
    }
}
