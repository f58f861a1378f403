/*
 * Robolectric tests that drive the registration form inside LoginActivity, the terms screen, the
 * profile screen and order history. They check both what the screens show and what the backend
 * received, through backend.requests() and backend.lastForm(). openRegistration, form and fill
 * prepare the registration form. openFromMenu reaches Profile or Order history from any drawer
 * screen's menu, so a test can reopen a screen from itself and read freshly loaded values. Tests
 * move between screens by following the activity each one starts, and several feed answers
 * straight into fragment listeners' onResponse; placeFreeOrder creates an order by plain HTTP
 * calls outside the app so order history has something to list.
 */
package com.drasalia.android.londris

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.drasalia.android.londris.fragments.OrderHistoryFragment
import com.drasalia.android.londris.fragments.ProfileFragment
import com.drasalia.android.londris.fragments.ProfileFragmentJHC
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/** Registration, terms, profile and order history. */
class RegistrationAndProfileTest : AppTestSupport() {

    /** Login → button_register; the location permission request is answered when [grant]. */
    private fun openRegistration(grant: Boolean = false): LoginActivity {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.button_register)
        // Tapping register must first ask for fine location; only the first requested permission
        // is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).lastRequestedPermission.requestedPermissions[0])
        // Robolectric queues the permission dialog as a started activity; taking it here removes
        // it from the queue, so later reads of the queue see the app's own next screen.
        shadowOf(login).nextStartedActivity // the system's permission dialog
        if (grant) {
            // Robolectric shows no dialog, so the result is delivered by hand; the shadow
            // application is granted the permission first so that a permission check made by the
            // activity agrees with that result.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            login.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Two entries is the loaded location list: of the backend's three locations, Partner Point
        // is preferred-only and is not listed.
        waitUntil("locations") { form(login).findViewById<Spinner>(R.id.spinner_select_location).adapter?.count == 2 }
        return login
    }

    /** The registration form (the login form has fields with the same ids). */
    private fun form(login: Activity): View = login.findViewById(R.id.fragment_container)

    /**
     * Each pair is a view id and the text to put in it; EditText is a TextView, so input fields
     * take the text directly.
     */
    private fun fill(root: View, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> root.findViewById<TextView>(id).text = value }

    /** Opens Profile or Order history from a drawer screen's menu and waits for its data. */
    private fun openFromMenu(home: Activity, item: Int): Activity {
        // The menu item goes straight to onOptionsItemSelected; any item other than MENU_PROFILE
        // is expected to open Order history.
        home.onOptionsItemSelected(RoboMenuItem(item))
        val screen = follow(home, if (item == BaseDrawerActivity.MENU_PROFILE) ProfileActivity::class.java else OrderHistoryActivity::class.java)
        settle(screen)
        return screen
    }

    @Test
    fun registerPreselectsTheClosestLocationAndLogsInToHome() {
        val login = openRegistration(grant = true)
        // The point 56.971, 24.161 lies about 0.1 km from Riverside Wash (56.97, 24.16) and about
        // 4 km from Central Laundry (56.9496, 24.1052), so the closest location is the spinner's
        // second entry, position 1.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.971; longitude = 24.161; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        waitUntil("Riverside Wash preselected") { form(login).findViewById<Spinner>(R.id.spinner_select_location).selectedItemPosition == 1 }
        fill(form(login), R.id.input_first_name to "Ann", R.id.input_last_name to "Lee", R.id.input_email to "ann@example.com",
            R.id.input_password to "pw1234", R.id.input_password_repeat to "pw1234")
        // The terms box must be ticked or nothing is sent, as the next test shows.
        form(login).findViewById<CheckBox>(R.id.checkbox_terms).isChecked = true
        click(login, R.id.button_create_account)
        waitForHome(follow(login, HomeActivity::class.java))
        // Id 2 is Riverside Wash: the preselected location becomes the user's default after the
        // automatic login.
        assertEquals(2L, app.userPreferences.defaultLocationId)
        assertTrue(app.sessionPreferences.isLoggedIn)
    }

    @Test
    fun registrationIsSentOnlyWithTheTermsTickedAndAServerRefusalIsShown() {
        val login = openRegistration()
        // Without the location permission nothing is preselected and the spinner stays on its
        // first entry.
        assertEquals(0, form(login).findViewById<Spinner>(R.id.spinner_select_location).selectedItemPosition)
        // The names are left empty and the terms box unticked; the terms check is the one that
        // refuses this attempt.
        fill(form(login), R.id.input_email to "demo@example.com", R.id.input_password to "pw", R.id.input_password_repeat to "pw")
        click(login, R.id.button_create_account)
        assertEquals("Please agree to the terms and conditions.", lastToast())
        // The refusal happens on the device: no register request reached the backend.
        assertFalse(backend.requests().contains("POST /api/user/register"))
        form(login).findViewById<CheckBox>(R.id.checkbox_terms).isChecked = true
        click(login, R.id.button_create_account)
        waitUntil("refusal") { lastToast()!!.startsWith("This email is already registered") }
        settle(login)
        // After a refused registration the app must not try to log in.
        assertFalse(backend.requests().contains("POST /oauth/token"))
    }

    @Test
    fun registrationWithoutTheLocationsListIsSentWithoutALocation() {
        // With the backend down the locations list cannot load, so openRegistration, which waits
        // for two locations, is not used here.
        backend.setDown(true)
        val login = launch(LoginActivity::class.java)
        click(login, R.id.button_register)
        shadowOf(login).nextStartedActivity // the system's permission dialog
        // The failed locations call shows a toast; it happens before the backend comes back, so
        // the form is left without locations.
        waitUntil("the locations to fail") { lastToast() != null }
        backend.setDown(false)
        fill(form(login), R.id.input_email to "ann@example.com", R.id.input_password to "pw1234", R.id.input_password_repeat to "pw1234")
        form(login).findViewById<CheckBox>(R.id.checkbox_terms).isChecked = true
        click(login, R.id.button_create_account)
        waitForHome(follow(login, HomeActivity::class.java))
        assertEquals(1L, app.userPreferences.defaultLocationId) // the server's first location
    }

    @Test
    fun termsLinkShowsTheTerms() {
        val login = openRegistration()
        // The terms link opens a separate activity for logged-out users, whose text arrives later,
        // hence the wait.
        click(login, R.id.text_agree_tc)
        val terms = follow(login, TCLoggedOutActivity::class.java)
        waitUntil("terms text") { text(terms, R.id.message).startsWith("Terms and conditions") }
        assertTrue(text(terms, R.id.message).contains("Machines start only after payment."))
        assertEquals("Terms and conditions", terms.title)
    }

    @Test
    fun registrationStaysAloneOnScreenAfterRecreation() {
        // buildActivity is used instead of launch because only its controller can recreate the
        // activity, as on a rotation.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        click(controller.get(), R.id.button_register)
        controller.recreate()
        // After recreation the login form must stay hidden behind the registration form, and the
        // title must still be the registration one.
        assertFalse(isShown(controller.get(), R.id.login_form))
        assertEquals("Create an account", controller.get().title)
    }

    @Test
    fun profileEditIsSavedAndShownAfterReopening() {
        // The demo user's profile: first name Demo and default location 1, which sits at spinner
        // position 0.
        val profile = openFromMenu(loginToHome(), BaseDrawerActivity.MENU_PROFILE)
        assertEquals("Demo", text(profile, R.id.input_first_name))
        assertEquals("demo@example.com", text(profile, R.id.input_email))
        assertEquals(0, profile.findViewById<Spinner>(R.id.spinner_select_location).selectedItemPosition)
        fill(profile.window.decorView, R.id.input_first_name to "Dora", R.id.input_phone to "+37120000000")
        // Position 1 is location id 2, checked as the stored default at the end.
        profile.findViewById<Spinner>(R.id.spinner_select_location).setSelection(1)
        profile.findViewById<CheckBox>(R.id.checkbox_push_notifications).isChecked = true
        click(profile, R.id.button_submit)
        waitForToast("Your profile was updated.")
        // Opening the profile from the profile screen starts a new screen that loads the profile
        // again, so the values below come from the server, not from the old views.
        val again = openFromMenu(profile, BaseDrawerActivity.MENU_PROFILE)
        assertEquals("Dora", text(again, R.id.input_first_name))
        assertEquals("+37120000000", text(again, R.id.input_phone))
        assertEquals(1, again.findViewById<Spinner>(R.id.spinner_select_location).selectedItemPosition)
        assertTrue(again.findViewById<CheckBox>(R.id.checkbox_push_notifications).isChecked)
        assertEquals(2L, app.userPreferences.defaultLocationId)
    }

    @Test
    fun profileEndsItsProgressWhenItsLocationsFail() {
        val profile = openFromMenu(loginToHome(), BaseDrawerActivity.MENU_PROFILE) as ProfileActivity
        backend.setDown(true)
        // With the backend down, the profile answer fed in by hand is followed by a locations call
        // that fails; the test's only check is that settle(profile) then completes.
        profile.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
            .GetProfileListener(app).onResponse("""{"email":"demo@example.com","default_location_id":1}""")
        settle(profile)
    }

    @Test
    fun jhcProfileSelectsTheProfilesLocationAndIsSentWithoutLocations() {
        val profile = openFromMenu(loginToHome(), BaseDrawerActivity.MENU_PROFILE) as ProfileActivity
        // The JHC variant of the profile form replaces the one on screen, so the spinner found
        // below belongs to it.
        val jhc = ProfileFragmentJHC()
        profile.showFragment(jhc, false)
        settle(profile)
        val spinner = profile.findViewById<Spinner>(R.id.spinner_select_location)
        // Before its profile answer arrives the spinner rests on position 0.
        assertEquals(0, spinner.selectedItemPosition)
        jhc.GetProfileListener(app).onResponse("""{"email":"demo@example.com","default_location_id":2}""") // after the locations
        // default_location_id 2 selects position 1, since locations 1 and 2 are listed.
        assertEquals(1, spinner.selectedItemPosition)
        jhc.GetLocationsResponseListener().onResponse(JSONArray()) // none listed
        click(profile, R.id.button_submit)
        waitForToast("Your profile was updated.")
        settle(profile)
        // With no locations listed, the form sends default_location_id as 0 rather than the
        // profile's 2.
        assertEquals("0", backend.lastForm()["form[default_location_id]"])
    }

    @Test
    fun newPasswordIsSentOnlyWhenRepeatedAndThenLogsIn() {
        val profile = openFromMenu(loginToHome(), BaseDrawerActivity.MENU_PROFILE)
        // A password and repeat that differ must be refused on the device.
        fill(profile.window.decorView, R.id.input_password to "new1", R.id.input_password_repeat to "new2")
        click(profile, R.id.button_submit)
        assertEquals("The passwords must match.", lastToast())
        settle(profile)
        // No edit request was sent for the mismatched pair.
        assertFalse(backend.requests().contains("POST /api/profile/edit"))
        fill(profile.window.decorView, R.id.input_password_repeat to "new1")
        click(profile, R.id.button_submit)
        waitForToast("Your profile was updated.")
        // Logging out and back in with new1 shows the new password was saved on the server.
        profile.onOptionsItemSelected(RoboMenuItem(BaseDrawerActivity.MENU_LOGOUT))
        follow(profile, LoginActivity::class.java)
        loginToHome(password = "new1")
    }

    @Test
    fun deletedAccountEndsAtLoginAndTheOldPasswordNoLongerLogsIn() {
        val profile = openFromMenu(loginToHome(), BaseDrawerActivity.MENU_PROFILE)
        click(profile, R.id.button_delete_account)
        // The delete button asks first in an AlertDialog; confirming with its positive button
        // deletes the account and opens login.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Do you really want to delete your account? This can't be undone.", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = follow(profile, LoginActivity::class.java)
        // The profile screen finishes as login opens.
        assertTrue(profile.isFinishing)
        assertFalse(app.sessionPreferences.isLoggedIn)
        // secret1 is the demo user's old password, which must now be refused.
        fill(login.window.decorView, R.id.input_email to "demo@example.com", R.id.input_password to "secret1")
        click(login, R.id.button_login)
        waitForToast("Invalid username and password combination")
    }

    /** A paid and started order for the demo user, made on the stand-in's API as another device would. */
    private fun placeFreeOrder() {
        // Sends body as a POST to the backend with the given headers and parses the JSON answer;
        // an error status makes inputStream throw, failing the test.
        fun post(path: String, body: String, headers: Map<String, String> = emptyMap()): JSONObject {
            val c = URL(backend.baseUrl() + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            headers.forEach(c::setRequestProperty)
            c.outputStream.use { it.write(body.toByteArray()) }
            return JSONObject(c.inputStream.bufferedReader().readText())
        }
        // The password grant with the demo user's credentials; the @ is sent percent-encoded as
        // %40.
        val token = post("/oauth/token", "grant_type=password&username=demo%40example.com&password=secret1").getString("access_token")
        // Location 1 is Central Laundry, the name the history row must show.
        val auth = mapOf("Authorization" to "Bearer $token", "X-Location-Id" to "1")
        // Session calls carry the auth headers plus the session id returned by start-session.
        val session = auth + ("X-Session-Id" to post("/api/checkout/start-session", "", auth).getString("sessionId"))
        // Machine 1 is Central Laundry's first washer, and program 11 is its first program, id 1 ×
        // 10 + 1.
        post("/api/checkout/select-machine", "form[machine_id]=1", session)
        post("/api/checkout/select-program", "form[machine_id]=1&form[program_id]=11", session)
        // The FREEWASH coupon brings the total to 0.00 €, the amount the history row must show.
        post("/api/checkout/apply-coupon", "form[coupon]=FREEWASH", session)
        // start must answer success, so the order is paid and started before the app lists it.
        assertTrue(post("/api/checkout/start", "", session).getBoolean("success"))
    }

    @Test
    fun orderHistoryListsOrdersAndATapOpensTheInvoice() {
        val home = loginToHome()
        // Before any order the history shows its empty title.
        assertEquals("No orders yet", text(openFromMenu(home, BaseDrawerActivity.MENU_ORDER_HISTORY), R.id.list_title))
        placeFreeOrder()
        backend.expireAccessTokens() // the list comes after a token refresh, and its progress still ends (settle)
        // The home screen opens a new history screen, which lists the order placed outside the
        // app.
        val history = openFromMenu(home, BaseDrawerActivity.MENU_ORDER_HISTORY)
        val list = history.findViewById<ListView>(R.id.list)
        assertEquals(1, list.adapter.count)
        // A row ends with the location name and the price; what comes before the first separator
        // is not checked.
        assertTrue(list.adapter.getItem(0).toString().endsWith(" · Central Laundry · 0.00 €"))
        shadowOf(list).performItemClick(0)
        var invoice: Intent? = null
        // The invoice intent appears only after the invoice answer, so the started-activity queue
        // is polled until it does.
        waitUntil("invoice") { invoice = shadowOf(history).nextStartedActivity; invoice != null }
        assertEquals(Intent.ACTION_VIEW, invoice!!.action)
        // The invoice link is a numbered PDF on the backend's local address.
        assertTrue(invoice!!.dataString!!.matches(Regex("http://127.0.0.1:8089/invoices/\\d+\\.pdf")))
        // the stand-in has an invoice for every order; its answer for one without:
        val fragment = (history as OrderHistoryActivity).supportFragmentManager.fragments[0] as OrderHistoryFragment
        // The listener is fed an answer with success false directly, which the fragment shows as a
        // toast.
        fragment.GetInvoiceListener(1).onResponse("{\"success\":false}")
        assertEquals("This order has no invoice", lastToast())
    }
}
