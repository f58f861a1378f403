/*
 * Walks through Home and the ordering steps of OrderActivity, from a logged-in Home to checkout or
 * a finished booking. It checks the rows each step lists, the cart lines checkout ends with and
 * what the backend was asked. The helpers find a step by waiting for the activity title, read its
 * ListView rows as text and click the first row that starts with a given prefix. They idle the
 * main looper rather than settle, since the next step's title is waited for anyway. Location 1 and
 * location 2 differ in what Home offers: location 2 has the wallet and washcoins, location 1 the
 * news button.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import com.android.volley.VolleyError
import com.drasalia.android.londris.fragments.HomeFragmentNoLocations
import com.drasalia.android.londris.fragments.ProfileFragment
import com.drasalia.android.londris.fragments.ProfileFragmentJHC
import com.drasalia.android.londris.fragments.RegistrationFragment
import com.drasalia.android.londris.fragments.SelectAddonAmountFragment
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.models.LaundryLocation
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

/** Home, buying a wash, detergent, paying a booking, booking a washer, the locker. */
class HomeAndOrderTest : AppTestSupport() {

    private fun order(home: HomeActivity, button: Int): OrderActivity {
        click(home, button)
        return follow(home, OrderActivity::class.java)
    }

    /** Waits for the step with this title and returns its list's rows. */
    private fun step(order: Activity, title: String): List<String> {
        // OrderActivity shows each step under the same list id, so the title is what tells the
        // steps apart; rows are read through each adapter item's toString.
        waitUntil("step \"$title\"") { order.title == title }
        val list = order.findViewById<ListView>(R.id.list)
        return (0 until list.count).map { list.adapter.getItem(it).toString() }
    }

    private fun pick(order: Activity, title: String, row: String) {
        // Matched by prefix, so callers can name a row without its size or state, as with Washer 1
        // for "Washer 1 · 8 kg · Free".
        val position = step(order, title).indexOfFirst { it.startsWith(row) }
        order.findViewById<ListView>(R.id.list).performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks a detergent by name, or the skip row (the list's header) for null. */
    private fun pickDetergent(order: Activity, name: String?) {
        // Row 0 is the skip header, so more than one row means the detergents have loaded.
        waitUntil("detergents") { (order.findViewById<ListView>(R.id.list_addons)?.count ?: 0) > 1 }
        val list = order.findViewById<ListView>(R.id.list_addons)
        // Detergent rows are Addon items matched by name; null takes header row 0.
        val position = if (name == null) 0 else (1 until list.count).first { (list.getItemAtPosition(it) as Addon).name == name }
        list.performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The cart lines Checkout shows: name, price and remove button of each. */
    private fun cartLines(order: Activity): List<String> {
        waitUntil("checkout") { order.findViewById<View>(R.id.cart_items) != null }
        settle(order)
        // The texts run row by row: each line's name, then its price, then the Remove label.
        return screenTexts(order.findViewById(R.id.cart_items))
    }

    private fun homeAt(locationId: Long): HomeActivity {
        // Logging in first starts the session at location 1; the fresh Home then reads the new
        // default.
        loginToHome()
        app.userPreferences.defaultLocationId = locationId
        return launch(HomeActivity::class.java).also { settle(it) }
    }

    @Test
    fun homeShowsTheDefaultLocationWithItsButtonsAndNews() {
        val home = loginToHome()
        assertEquals("Central Laundry", (home.findViewById<Spinner>(R.id.spinner_select_location).selectedItem as LaundryLocation).name)
        // Home starts a checkout session at the default location.
        assertEquals(1L, app.sessionPreferences.locationID)
        assertTrue(backend.requests().contains("POST /api/checkout/start-session"))
        // At location 1 the five ordering buttons show, while washcoins and laundry details stay
        // hidden; with no wallet the action bar has no subtitle.
        assertEquals(listOf(true, true, true, true, true, false, false),
            listOf(R.id.buy_washer, R.id.buy_dryer, R.id.buy_addons, R.id.book_washer, R.id.buy_locker, R.id.buy_washcoins,
                R.id.button_laundry_details).map { isShown(home, it) })
        assertNull(home.actionBar!!.subtitle)
        assertEquals("Opening hours", text(home, R.id.button_location_news))
        click(home, R.id.button_location_news)
        // The news button opens a dialog that holds the location's news text.
        assertEquals("Open every day 7:00-23:00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun homeSettlesWhenTheLocationsFailOrNoneAreListed() {
        loginToHome()
        // With the backend down the screen must still settle, so every failed call has to end its
        // progress indicator.
        backend.setDown(true)
        val home = launch(HomeActivity::class.java)
        settle(home) // the failed calls end their progress
        backend.setDown(false)
        val sessions = backend.requests().count { it == "POST /api/checkout/start-session" }
        // Feeds an empty location list straight into the no-locations fragment's listener; with
        // nothing listed no further session is started, so the start-session count stays as it
        // was.
        home.supportFragmentManager.fragments.filterIsInstance<HomeFragmentNoLocations>().single()
            .GetLocationsResponseListener().onResponse(JSONArray())
        settle(home)
        assertEquals(sessions, backend.requests().count { it == "POST /api/checkout/start-session" })
    }

    @Test
    fun answersArrivingAfterTheirScreenIsGoneAreDropped() {
        val locations = JSONArray("""[{"id":1,"name":"Central Laundry","onlyPreferred":false,"coordinates":{"lat":56.95,"lng":24.1}}]""")
        // The fragments are created with new and never attached; each listener gets a location
        // list and then an error, and none may crash or show a toast.
        for (listener in listOf(HomeFragmentNoLocations().GetLocationsResponseListener(), RegistrationFragment().GetLocationsResponseListener(),
                ProfileFragment().GetLocationsResponseListener(), ProfileFragmentJHC().GetLocationsResponseListener())) {
            listener.onResponse(locations)
            listener.onErrorResponse(VolleyError("offline"))
        }
        SelectAddonAmountFragment().PostAddonListener(1).onResponse("{\"success\":true}")
        assertNull(lastToast())
    }

    @Test
    fun resumedHomeFollowsAChangedDefaultLocation() {
        loginToHome()
        backend.setWalletBalance("demo@example.com", "7.50")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        settle(home)
        // Changing the default and then pausing and resuming the same Home moves the session to
        // location 2: the washcoins button and the 7.50 subtitle appear and the news button goes.
        // Switching back to 1 undoes all three.
        app.userPreferences.defaultLocationId = 2L
        controller.pause().resume()
        settle(home)
        assertEquals(2L, app.sessionPreferences.locationID)
        assertTrue(isShown(home, R.id.buy_washcoins))
        assertEquals("Washcoins: 7.50", home.actionBar!!.subtitle)
        assertFalse(isShown(home, R.id.button_location_news))
        app.userPreferences.defaultLocationId = 1L
        controller.pause().resume()
        settle(home)
        assertFalse(isShown(home, R.id.buy_washcoins))
        assertNull(home.actionBar!!.subtitle)
        assertTrue(isShown(home, R.id.button_location_news))
    }

    @Test
    fun homeWithAnExpiredTokenRefreshesItAndSettles() {
        loginToHome()
        // With expired tokens, Home's calls need a refresh through POST /oauth/token; after it,
        // the ordering buttons are shown.
        backend.expireAccessTokens()
        val home = launch(HomeActivity::class.java)
        settle(home)
        assertTrue(backend.requests().contains("POST /oauth/token"))
        assertTrue(isShown(home, R.id.book_washer))
    }

    @Test
    fun buyAWashWithDetergentReachesCheckoutWithBothLines() {
        val order = order(loginToHome(), R.id.buy_washer)
        assertEquals(listOf("Washer 1 · 8 kg · Free", "Washer 2 · 8 kg · Free"), step(order, "Select a machine"))
        pick(order, "Select a machine", "Washer 1")
        assertEquals(listOf("Cotton 60 · 4.00 €", "Synthetics 40 · 3.50 €", "Quick 30 · 2.50 €"), step(order, "Select a program"))
        pick(order, "Select a program", "Cotton 60")
        waitUntil("detergent step") { order.title == "Select a detergent" }
        // The detergent step names the machine that was chosen.
        assertEquals("Washer 1", text(order, R.id.machine_name))
        pickDetergent(order, "Detergent")
        waitUntil("amount step") { order.title == "Select an amount" }
        waitUntil("mini cart") { isShown(order, R.id.mini_cart) }
        // After the program the mini cart counts one line for 4.00; choosing amount 2 adds the
        // detergent line and goes on to checkout, where the mini cart is hidden.
        assertEquals("In the cart: 1 · 4.00 €", text(order, R.id.mini_cart))
        click(order, R.id.amount_2_container)
        // Two detergents come to 1.00, so 0.50 each.
        assertEquals(listOf("Washer 1 · Cotton 60", "4.00 €", "Remove", "2 × Detergent", "1.00 €", "Remove"), cartLines(order))
        assertEquals("Checkout", order.title)
        assertFalse(isShown(order, R.id.mini_cart))
    }

    @Test
    fun detergentAloneReachesCheckout() {
        val order = order(loginToHome(), R.id.buy_addons)
        pickDetergent(order, "Softener")
        waitUntil("amount step") { order.title == "Select an amount" }
        click(order, R.id.amount_3_container)
        // Three softeners come to 1.20, so 0.40 each.
        assertEquals(listOf("3 × Softener", "1.20 €", "Remove"), cartLines(order))
    }

    @Test
    fun basicBookingShowsUnderPendingOrdersAndIsPaidWithoutDetergent() {
        val booking = order(loginToHome(), R.id.book_washer)
        pick(booking, "Book a washer", "Washer 2")
        waitForToast("Your booking is made")
        // The booking screen finishes after its toast; a fresh Home then shows the laundry details
        // button leading to the booked washer.
        assertTrue(booking.isFinishing)
        val home = launch(HomeActivity::class.java)
        settle(home)
        val order = order(home, R.id.button_laundry_details)
        assertEquals(listOf("Washer 2 · 8 kg"), step(order, "Select your booking"))
        pick(order, "Select your booking", "Washer 2")
        pick(order, "Select a program", "Quick 30")
        // The booking is paid by its program alone: the skip row leaves a single 2.50 line.
        pickDetergent(order, null)
        assertEquals(listOf("Washer 2 · Quick 30", "2.50 €", "Remove"), cartLines(order))
    }

    @Test
    fun extendedBookingTakesAnHourOnceAtLocation2() {
        val home = homeAt(2)
        // Tomorrow's date in ISO form, as both the date rows and the form field use it.
        val tomorrow = LocalDate.now().plusDays(1).toString()
        val first = order(home, R.id.book_washer)
        pick(first, "Book a washer", "Washer 1")
        step(first, "Select a date")
        // Washer 1 also leads to the date step; going back returns to the machine list, so Washer
        // 2 can be picked.
        first.onBackPressed()
        pick(first, "Book a washer", "Washer 2")
        pick(first, "Select a date", tomorrow)
        pick(first, "Select an hour", "12:00")
        waitForToast("Your booking is made")
        // The form holds location 2, the date, machine id 5 for Washer 2 and the hour.
        assertEquals(mapOf("form[locationId]" to "2", "form[date]" to tomorrow, "form[machineId]" to "5", "form[hour]" to "12:00"), backend.lastForm())
        val second = order(home, R.id.book_washer)
        pick(second, "Book a washer", "Washer 2")
        pick(second, "Select a date", tomorrow)
        // The second attempt shows 12:00 marked taken at row 2. Picking it still shows the refusal
        // toast, sends no second booking request and keeps the screen open.
        assertEquals("12:00 ✕", step(second, "Select an hour")[2])
        pick(second, "Select an hour", "12:00")
        waitForToast("The booking could not be made")
        assertEquals(1, backend.requests().count { it == "POST /api/checkout/make-extended-booking" })
        assertFalse(second.isFinishing)
    }

    @Test
    fun lockerGoesStraightToCheckout() {
        val order = order(loginToHome(), R.id.buy_locker)
        // The locker skips every step: its single line is in the cart at once.
        assertEquals(listOf("Locker", "1.50 €"), cartLines(order))
        assertEquals("Checkout", order.title)
    }
}
