/*
 * Calls the app's WebService methods directly, with no screen, and checks their answers through
 * ResponseParser and CartResponseParser and what the backend received through lastForm,
 * lastHeaders and requests. answer turns a callback call into a value by waiting until one of its
 * two callbacks has run; ok takes the success value and fails the test with a NullPointerException
 * when the call errored. logIn stores the access and refresh tokens in app.sessionPreferences, and
 * startSession adds a location id and a session id there. The Authorization, X-Location-Id and
 * X-Session-Id headers checked below match these stored values, so logIn or startSession runs
 * before such calls.
 */
package com.drasalia.android.londris

import android.content.Context
import com.android.volley.VolleyError
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.parsers.CartResponseParser
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.CurrencyDecimal
import com.drasalia.android.londris.webservice.WebService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calls no screen makes, and the rules every call rests on, against the stand-in. */
class WebServiceTest : AppTestSupport() {

    /**
     * A getter, so every use reads app.webService again.
     */
    private val web: WebService get() = app.webService

    /** The call's answer, or its error. */
    private fun <T> answer(call: (ResponseListener<T>) -> Unit): Pair<T?, VolleyError?> {
        // Stays null until a callback runs; an error is stored as (null, error).
        var result: Pair<T?, VolleyError?>? = null
        call(object : ResponseListener<T> {
            override fun onResponse(response: T) { result = response to null }
            override fun onErrorResponse(error: VolleyError?) { result = null to error }
        })
        // The callbacks may run after call returns, so the result is awaited rather than read at
        // once.
        waitUntil("an answer") { result != null }
        return result!!
    }

    /**
     * The !! turns an error answer into a NullPointerException, failing the test where a success
     * is expected.
     */
    private fun ok(call: (ResponseListener<String>) -> Unit): String = answer(call).first!!

    private fun logIn() {
        val tokens = ok { web.login("demo@example.com", "secret1", it) }
        // Both tokens are parsed out of the one login answer; the stored access token is then sent
        // as the Bearer header.
        app.sessionPreferences.setAccessToken(ResponseParser.parseToken(tokens, "access_token"))
        app.sessionPreferences.setRefreshToken(ResponseParser.parseToken(tokens, "refresh_token"))
    }

    private fun startSession(locationId: Long) {
        logIn()
        // The location id is stored before the session is asked for; the new session's id is kept
        // for later X-Session-Id headers.
        app.sessionPreferences.locationID = locationId
        app.sessionPreferences.sessionID = JSONObject(ok { web.postNewSession(it) }).getString("sessionId")
    }

    @Test
    fun callsBeforeLoginAreAnsweredAndParsed() {
        assertEquals("How do I start a machine?", ResponseParser.parseFAQItems(ok { web.getFAQ(it) }).first().question)
        assertTrue(ResponseParser.parseTermsConditions(ok { web.getTermsConditions(it) }).startsWith("<p>Terms and conditions</p><p>"))
        assertTrue(ResponseParser.parseSuccess(ok { web.forgotPassword("demo@example.com", it) }))
        // An unknown email comes back as an error, whose message is read out of the VolleyError,
        // trailing space included.
        assertEquals("Unknown email. ", ResponseParser.parseErrorMessage(answer<String> { web.forgotPassword("nobody@example.com", it) }.second))
        assertTrue(ResponseParser.parseSuccess(ok { web.sendSMSConfirmationCode("1234", "t", it) }))
        // A wrong code is still a success answer, only with success false.
        assertFalse(ResponseParser.parseSuccess(ok { web.sendSMSConfirmationCode("0000", "t", it) }))
        // answers are read as UTF-8
        assertTrue(ok { web.getAvailableLanguages(it) }.contains("Latviešu"))
        // this flavor lists only the locations that are not preferred-only
        val locations = ResponseParser.parseLocations(answer<JSONArray> { web.getLocations(it) }.first!!)
        // Location 3, Partner Point, is preferred-only and left out.
        assertEquals(listOf(1L, 2L), locations.map { it.id })
    }

    @Test
    fun profileCallsCarryTheBearerToken() {
        logIn()
        assertTrue(ResponseParser.parseSuccess(ok { web.postTicket("The dryer is cold", it) }))
        // The backend receives the text followed by a blank line, "Android: " and more.
        assertTrue(backend.lastForm()["form[text]"]!!.startsWith("The dryer is cold\n\nAndroid: "))
        assertEquals("Bearer ${app.sessionPreferences.accessToken}", backend.lastHeaders()["Authorization"])
        assertEquals("20.00", ResponseParser.parseUser(ok { web.getWalletBalance(it) }).walletBalance)
        // With no orders yet, the last order location parses as 0.
        assertEquals(0, ResponseParser.parseLastOrderLocationId(ok { web.getLastOrderLocation(it) }))
        assertTrue(ResponseParser.parseSuccess(ok { web.extendReservation(it) }))
        assertFalse(ResponseParser.parseSuccess(ok { web.getHasStoredCard(it) }))
        assertTrue(ResponseParser.parseOrderItems(ok { web.getBookings(it) }).isEmpty())
    }

    @Test
    fun pushTokenIsSentOnlyOnceStored() {
        logIn()
        var called = false
        // Without a stored push token, token() sends nothing and calls neither callback.
        web.token(object : ResponseListener<String> {
            override fun onResponse(response: String) { called = true }
            override fun onErrorResponse(error: VolleyError?) { called = true }
        })
        assertFalse(called || backend.requests().contains("POST /api/profile/register-push"))
        // The push token is read from the preferences file "_" under "fb"; commit writes it before
        // the next call.
        app.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", "push-1").commit()
        assertTrue(ResponseParser.parseSuccess(ok { web.token(it) }))
        // The stored value is sent as the token field.
        assertEquals("push-1", backend.lastForm()["token"])
    }

    @Test
    fun sessionCallsCarryTheSessionAndLocation() {
        startSession(2)
        val configuration = ResponseParser.parseLocationConfiguration(ok { web.getLocationConfiguration(it) })
        assertEquals(app.sessionPreferences.sessionID, backend.lastHeaders()["X-Session-Id"])
        assertEquals("2", backend.lastHeaders()["X-Location-Id"])
        // Location 2 has washcoins and extended reservation enabled in the backend's catalog.
        assertTrue(configuration.hasWashCoins && configuration.hasExtendedReservation)
        val washer = ResponseParser.parseOrderItems(ok { web.getMachines(OrderType.WASHER, it) }).first()
        assertEquals(OrderType.WASHER, washer.type)
        // Booking the washer at 10:00 on that day marks the hour as taken and puts it in the
        // extended bookings list.
        assertTrue(ResponseParser.parseSuccess(ok { web.makeExtendedBooking(washer.id, "2026-12-20", "10:00", it) }))
        val hours = ResponseParser.parseBookingHoursItems(ok { web.getBookingHoursWithUserSpecifiedDetails(setOf(washer.id), "2026-12-20", it) })
        assertFalse(hours.first { it.reservationTime == "10:00" }.isAvailable)
        assertTrue(ok { web.getListOfExtendedBookings("2026-12-19", "2026-12-21", it) }.contains("\"hour\":\"10:00\""))
        val bookings = ResponseParser.parseBookingItems(ok { web.getUserBookingsForLocation(2, it) })
        // The user's bookings at location 2 list only this washer as an extended booking.
        assertEquals(listOf(washer.id), bookings.extended.map { it.id })
        val coins = ResponseParser.parseCoinPackages(ok { web.getCoinPackages(it) })
        // coins[1] is the second package: 25.00 washcoins for 22.00.
        assertEquals("25.00", coins[1].creditCount.toString())
        assertTrue(ResponseParser.parseSuccess(ok { web.postSelectedCoinPackage(2, 1, it) }))
        assertEquals("2", backend.lastForm()["form[package_id]"]) // a package, not a detergent
        // None of these calls put anything into the cart.
        assertTrue(CartResponseParser.parse(ok { web.getCart(it) }).items.isEmpty())
    }

    @Test
    fun cartCallsChangeTheCart() {
        startSession(1)
        ok { web.postSelectedMachine(1, it) }
        // The first program of machine 1 is 11, Cotton 60 at 4.00.
        ok { web.postSelectedProgram(1, ResponseParser.parsePrograms(ok { web.getPrograms(1, it) }).first().id, it) }
        ok { web.postSelectedAddon(1, 2, it) }
        val cart = CartResponseParser.parse(ok { web.getCart(it) })
        // The cart holds the machine and then the add-on.
        assertEquals(listOf(CartItemType.MACHINE, CartItemType.ADDON), cart.items.map { it.type })
        ok { web.applyDiscount("SAVE1", it) }
        // SAVE1 takes 1.00 off the previous total.
        assertEquals(cart.price.value.subtract(CurrencyDecimal("1.00").value), CartResponseParser.parse(ok { web.getCart(it) }).price.value)
        ok { web.removeCartItem(CartItemType.ADDON, 1, it) }
        // Removing the add-on leaves only the machine.
        assertEquals(1, CartResponseParser.parse(ok { web.getCart(it) }).items.size)
        // only machines and detergents can be removed: nothing is sent for another type
        val sent = backend.requests().size
        // A LOCKER item makes removeCartItem throw IllegalArgumentException before any request, so
        // the backend's request count is unchanged.
        assertEquals(IllegalArgumentException::class.java, runCatching { web.removeCartItem(CartItemType.LOCKER, 1, dummy) }.exceptionOrNull()?.javaClass)
        assertEquals(sent, backend.requests().size)
    }

    @Test
    fun cardTransactionFlagsFollowTheStoredCard() {
        startSession(1)
        ok { web.postSelectedMachine(1, it) }
        ok { web.initPayzee(true, false, false, " ", it) }
        // The first call's form: store_card 0, use_stored_card 0, overwrite_stored_card 1, and no
        // payment_type for the blank " " argument.
        assertEquals(mapOf("form[store_card]" to "0", "form[use_stored_card]" to "0", "form[overwrite_stored_card]" to "1"), backend.lastForm())
        ok { web.initPayzee(false, true, true, "card", it) }
        // The second call's form has no store_card key and sends payment_type card;
        // use_stored_card stays 0 and overwrite_stored_card 1 although the arguments differ,
        // matching the demo user having no stored card (see getHasStoredCard above).
        assertEquals(mapOf("form[use_stored_card]" to "0", "form[overwrite_stored_card]" to "1", "form[payment_type]" to "card"), backend.lastForm())
    }

    @Test
    fun registrationSendsMissingFieldsEmptyAndRefusalsAreRead() {
        // The passwords pw1 and pw2 differ and no location is given.
        val user = User("new@example.com", "New", "User", "", "pw1", "pw2", false, "", "", "", "", false, false, null)
        val refused = answer<String> { web.postUser(user, it) }.second
        // The refusal message comes from the error body, trailing space included.
        assertEquals("Passwords do not match. ", ResponseParser.parseErrorMessage(refused))
        // A missing location is still sent, as 0.
        assertEquals("0", backend.lastForm()["form[default_location_id]"])
        // The refused registration made no account, so logging in with it is refused with
        // invalid_grant.
        assertEquals("invalid_grant", ResponseParser.parseErrorCode(answer<String> { web.login("new@example.com", "pw1", it) }.second))
        // A VolleyError without a network response gets this fixed message.
        assertEquals("Error is null or error.networkResponse is null", ResponseParser.fixVolleyError(VolleyError()).message)
    }

    /**
     * Used where the call is expected to throw before any callback, so its callbacks do nothing.
     */
    private val dummy = object : ResponseListener<String> {
        override fun onResponse(response: String) {}
        override fun onErrorResponse(error: VolleyError?) {}
    }
}
