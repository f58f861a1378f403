/*
 * Wraps the app's HTTP API in one method per endpoint: each builds a URL from the configured API
 * or auth base address, collects form fields into a map, and chains with(...) modifiers onto a
 * RequestBuilder before handing it to makeRequest. Authenticated calls read the access token, and
 * checkout and catalog calls also the session data, from the shared SessionPreferences at the
 * moment they are called, so values stored there later apply to later calls. makeRequest adds the
 * LocalizedResponse modifier, an optional tag and a no-retry policy, then queues the request on
 * one Volley queue, which calls the ResponseListener asynchronously. getLocations is the one call
 * that skips this path, and cancelAll removes queued requests by tag.
 */
package com.drasalia.android.londris.webservice

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.fragments.CheckoutFragment
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.util.logInfo
import com.drasalia.android.londris.util.SessionPreferences
import com.drasalia.android.londris.webservice.modifiers.LocalizedResponse
import com.drasalia.android.londris.webservice.modifiers.RequestParams
import com.drasalia.android.londris.webservice.modifiers.SessionAuthorization
import com.drasalia.android.londris.webservice.modifiers.TokenAuthorization

import org.json.JSONArray

/**
 * Holds one Volley RequestQueue per instance; the context is used only during construction to read
 * the two base URLs and create that queue, and is not kept as a field.
 */
class WebService(context: Context, val sessionData: SessionPreferences) {
    /**
     * Base address for the application endpoints; every method except login and refreshToken
     * builds its URL from it.
     */
    private val apiUrl: String = context.resources.getString(R.string.config_api_url)
    /**
     * Base address of the token endpoint, used only by login and refreshToken.
     */
    private val authUrl: String = context.resources.getString(R.string.config_auth_url)
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)

    /**
     * Key under which token() looks up the value it registers with the server, in the preference
     * file returned by getPreferences.
     */
    private val KEY_FB = "fb"

    /**
     * Posts a support message as the single field form[text], with device details appended,
     * authenticated by the access token only.
     */
    fun postTicket(text: String, listener: ResponseListener<String>) {
        // Device details appended to the support message
        var deviceInfo = "\n\nAndroid: " + Build.VERSION.RELEASE + "\n"
        // RELEASE_OR_CODENAME exists only from API 30 (R), so older devices get no such line;
        // there the "\n" after the Android line and the one before "SDK:" leave a blank line
        // ("Android: X\n\nSDK: N"), while on API 30+ the text reads "Android: X\nRelease/Codename:
        // Y\nSDK: N".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) deviceInfo += "Release/Codename: " + Build.VERSION.RELEASE_OR_CODENAME
        deviceInfo += "\nSDK: " + Build.VERSION.SDK_INT
        deviceInfo += "\nPhone brand: " + Build.BRAND
        deviceInfo += "\nPhone model: " + Build.MODEL
        deviceInfo += "\nDevice code: " + Build.DEVICE
        deviceInfo += "\nProduct: " + Build.PRODUCT

        val url = apiUrl + "/profile/support"
        val formParams: MutableMap<String, String> = HashMap()
        // The two leading line breaks in deviceInfo separate the user's text from the device block
        // inside the one submitted field.
        formParams["form[text]"] = text + deviceInfo

        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * Registers a new account with no authorization modifier; the user's fields are sent as
     * form[...] entries and form[terms] is always "1".
     */
    fun postUser(user: User, listener: ResponseListener<String>) {
        val url = apiUrl + "/user/register"
        // The map holds String? values, so optional User fields such as the company data may go in
        // as null; how null entries are encoded is left to RequestParams.
        val formParams: MutableMap<String, String?> = HashMap()
        formParams["form[email]"] = user.email
        formParams["form[first_name]"] = user.firstName
        formParams["form[last_name]"] = user.lastName
        formParams["form[terms]"] = "1"
        formParams["form[phone]"] = user.phone
        formParams["form[password]"] = user.password
        formParams["form[password2]"] = user.repeatPassword
        // Booleans are sent as "1" or "0"; newsletter and send_notifications use the same
        // encoding.
        formParams["form[is_company]"] = if (user.isCompany) "1" else "0"
        formParams["form[company_name]"] = user.companyName
        formParams["form[company_code]"] = user.companyCode
        // Registration sends the VAT number as form[vat_code], while postProfileData sends the
        // same User field as form[company_vat].
        formParams["form[vat_code]"] = user.vat
        formParams["form[address]"] = user.address
        formParams["form[newsletter]"] = if (user.newsletter) "1" else "0"
        formParams["form[send_notifications]"] = if (user.notifications) "1" else "0"
        // A missing default location is sent as "0": locationId null gives "0", and 12 gives "12".
        formParams["form[default_location_id]"] = if (user.locationId == null) "0" else user.locationId.toString()

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(RequestParams(formParams))

        makeRequest(builder, null)
    }


    /**
     * Fetches the location of the user's most recent order; needs only the access token.
     */
    fun getLastOrderLocation(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/last-order-location"

        val builder = RequestBuilder(
            Request.Method.GET,
            url,
            listener
        ).with(
            TokenAuthorization(sessionData.accessToken)
        )

        makeRequest(builder, null)
    }

    /**
     * Confirms a phone number by posting the code together with a token passed in by the caller,
     * not the stored access token, and applies no authorization modifier.
     */
    fun sendSMSConfirmationCode(code: String, token: String, listener: ResponseListener<String>) {
        val url = "$apiUrl/user/sms-confirmation"
        val formParams: MutableMap<String, String> = HashMap()

        formParams["form[code]"] = code
        formParams["form[token]"] = token

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(RequestParams(formParams))
        makeRequest(builder, null)
    }

    /**
     * Requests tokens with the OAuth 2.0 password grant at the auth server; username and password
     * travel as form fields in the body, and this method does not store the returned tokens.
     */
    fun login(username: String, password: String, listener: ResponseListener<String>) {
        val url = "$authUrl/token"
        val formParams: MutableMap<String, String> = HashMap()
        formParams["grant_type"] = "password"
        formParams["username"] = username
        formParams["password"] = password
        formParams["client_id"] = "YOUR_CLIENT_ID"
        formParams["client_secret"] = "YOUR_CLIENT_SECRET"

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * Registers the value kept in local preferences under KEY_FB with the server; if nothing is
     * stored under that key, no request is made and the listener is never called.
     */
    fun token(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/register-push"

        val token = getPreferences().getString(KEY_FB, null)
        if (token != null) {
            val formParams: MutableMap<String, String> = HashMap()
            formParams["token"] = token

            val builder = RequestBuilder(Request.Method.POST, url, listener)
                .with(TokenAuthorization(sessionData.accessToken))
                .with(RequestParams(formParams))

            makeRequest(builder, null)
        }
    }

    /**
     * Asks the server to start password recovery for the given email; no authorization modifier is
     * applied.
     */
    fun forgotPassword(email: String, listener: ResponseListener<String>) {
        val url = "$apiUrl/user/forgot-password"
        val formParams: MutableMap<String, String> = HashMap()
        formParams["form[email]"] = email

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * Unlike every other call, this one bypasses makeRequest: it is a plain JsonArrayRequest (GET,
     * body parsed as a JSON array), so it gets no authorization, no LocalizedResponse, no tag and
     * Volley's default retry policy instead of the no-retry policy.
     */
    fun getLocations(listener: ResponseListener<JSONArray>) {
        val url = "$apiUrl/catalog/locations"

        // Passing the listener twice compiles only because ResponseListener serves as both
        // Volley's success Listener and its ErrorListener.
        val request = JsonArrayRequest(url, listener, listener)
        requestQueue.add(request)
    }

    /**
     * Queries the check-update endpoint without authorization; interpreting the answer is left to
     * the listener.
     */
    fun getDeprecated(listener: ResponseListener<String>) {
        val url = "$apiUrl/check-update"

        val builder = RequestBuilder(Request.Method.GET, url, listener)

        makeRequest(builder, null)
    }


    /**
     * Lists bookings for the location passed in, which may differ from sessionData.locationID; the
     * id goes into the query string and the session modifier is applied as well.
     */
    fun getUserBookingsForLocation(locationId: Long, listener: ResponseListener<String>) {
        logInfo(this, "locationId=$locationId")
        val url = "$apiUrl/checkout/users-bookings?locationId=$locationId"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)
    }


    /**
     * GET and DELETE (in deleteProfile) share the /profile URL; only the HTTP method decides
     * whether the profile is read or deleted, so changing Request.Method changes the action.
     */
    fun getProfileData(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile"

        val builder = RequestBuilder(
            Request.Method.GET, url, listener
        ).with(
            TokenAuthorization(sessionData.accessToken)
        )

        makeRequest(builder, null)
    }

    fun deleteProfile(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile"

        val builder = RequestBuilder(
            Request.Method.DELETE, url, listener
        ).with(
            TokenAuthorization(sessionData.accessToken)
        )

        makeRequest(builder, null)
    }

    /**
     * Saves profile edits with the same fields as postUser, but authenticated by the access token
     * and with the VAT sent as form[company_vat].
     */
    fun postProfileData(user: User, listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/edit"
        val formParams: MutableMap<String, String?> = HashMap()
        formParams["form[email]"] = user.email
        formParams["form[first_name]"] = user.firstName
        formParams["form[last_name]"] = user.lastName
        formParams["form[terms]"] = "1"
        formParams["form[phone]"] = user.phone
        formParams["form[password]"] = user.password
        formParams["form[password2]"] = user.repeatPassword
        formParams["form[is_company]"] = (if (user.isCompany) "1" else "0")
        formParams["form[company_name]"] = user.companyName
        formParams["form[company_code]"] = user.companyCode
        formParams["form[company_vat]"] = user.vat
        formParams["form[address]"] = user.address
        formParams["form[newsletter]"] = if (user.newsletter) "1" else "0"
        formParams["form[send_notifications]"] = if (user.notifications) "1" else "0"
        formParams["form[default_location_id]"] = if (user.locationId == null) "0" else user.locationId.toString()

        val builder = RequestBuilder(Request.Method.POST, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(RequestParams(formParams))

        makeRequest(builder, null)
    }


    /**
     * Exchanges the stored refresh token for new tokens with the OAuth 2.0 refresh_token grant;
     * the refresh token is read from sessionData at call time, and nothing here writes the result
     * back.
     */
    fun refreshToken(listener: ResponseListener<String>) {
        val url = "$authUrl/token"
        val token = sessionData.refreshToken
        val formParams: MutableMap<String, String> = HashMap()
        formParams["grant_type"] = "refresh_token"
        formParams["refresh_token"] = token
        formParams["client_id"] = "YOUR_CLIENT_ID"
        formParams["client_secret"] = "YOUR_CLIENT_SECRET"

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * No authorization modifier is applied; the params map is created empty and never filled.
     */
    fun getAvailableLanguages(listener: ResponseListener<String>) {
        val params: MutableMap<String, String> = HashMap()
        val url = "$apiUrl/assets/active-languages"

        val builder = RequestBuilder(Request.Method.GET, url, listener).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * Machines are listed per order type, with the type's remoteValue as the last path segment.
     */
    fun getMachines(type: OrderType, listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/machines/${type.remoteValue}"

        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun getListOfExtendedBookings(
        dateFrom: String,
        dateTo: String,
        listener: ResponseListener<String>
    ) {
        // Both dates go into the query string exactly as given, without URL encoding, and the
        // location comes from sessionData.locationID rather than a parameter.
        val url = "$apiUrl/checkout/extended-bookings-for-location?locationId=${sessionData.locationID}&dateFrom=${dateFrom}&dateTo=${dateTo}"

        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun getBookingHoursWithUserSpecifiedDetails(
        selectedMachineIds: Set<Long>?,
        selectedDate: String?,
        listener: ResponseListener<String>
    ) {
        // Adds one repeated machineIds[] parameter per id, so {3, 7} gives
        // "&machineIds[]=3&machineIds[]=7"; a null or empty set adds no machine parameter.
        var ids = ""
        selectedMachineIds?.forEach {
            ids += "&machineIds[]=$it"
        }

        // A Kotlin string template prints a null selectedDate as the text "null", so a null date
        // is sent as date=null.
        val url = "$apiUrl/checkout/machines-status-by-hour?locationId=${sessionData.locationID}&date=${selectedDate}$ids"

        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun makeExtendedBooking(
        selectedMachineId: Long,
        selectedDate: String,
        selectedHour: String,
        listener: ResponseListener<String>
    ) {
        // All four fields are sent as strings; the location again comes from the session rather
        // than a parameter.
        val formParams = HashMap<String, String>().apply {
            put("form[locationId]", sessionData.locationID.toString())
            put("form[date]", selectedDate)
            put("form[machineId]", selectedMachineId.toString())
            put("form[hour]", selectedHour)
        }

        val url = "$apiUrl/checkout/make-extended-booking"

        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))
                .with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * getDetergents and getAddons request the same URL with the same modifiers, so either returns
     * the same result.
     */
    fun getDetergents(listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/detergents"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    /**
     * Opens a checkout session with an empty POST body; the log line records the session location
     * at the moment of the call.
     */
    fun postNewSession(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/start-session"

        val builder = RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))

        logInfo(this, "Setting Location header: " + sessionData.locationID)

        makeRequest(builder, null)
    }

    /**
     * Books the machine named in the path; unlike postSelectedMachine, the id travels in the URL,
     * not in a form field.
     */
    fun bookMachine(
        machineId: Long,
        listener: ResponseListener<String>
    ) {
        val url = "$apiUrl/checkout/make-booking/$machineId"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    /**
     * Puts a machine into the checkout selection through form[machine_id], sent with both the
     * token and the session modifier.
     */
    fun postSelectedMachine(
        machineId: Long,
        listener: ResponseListener<String>
    ) {
        val params: MutableMap<String, String> = HashMap()
        params["form[machine_id]"] = machineId.toString()

        val url = "$apiUrl/checkout/select-machine"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData)).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * Selects a program for a given machine; both ids are sent as decimal strings in form fields.
     */
    fun postSelectedProgram(
        machineId: Long,
        programId: Long,
        listener: ResponseListener<String>
    ) {
        val params: MutableMap<String, String> = HashMap()
        params["form[machine_id]"] = machineId.toString()
        params["form[program_id]"] = programId.toString()

        val url = "$apiUrl/checkout/select-program"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData)).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * The addon id is posted as form[detergent_id] to the select-detergent endpoint, with amount
     * passed on as a decimal string.
     */
    fun postSelectedAddon(
        addonId: Long,
        amount: Int,
        listener: ResponseListener<String>
    ) {
        val params: MutableMap<String, String> = HashMap()
        params["form[detergent_id]"] = addonId.toString()
        params["form[amount]"] = amount.toString()

        val url = "$apiUrl/checkout/select-detergent"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData)).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * Selects a coin package and an amount for the checkout, using the same token and session
     * modifiers as the other selection calls.
     */
    fun postSelectedCoinPackage(
        packageId: Long,
        amount: Int,
        listener: ResponseListener<String>
    ) {
        val params: MutableMap<String, String> = HashMap()
        params["form[package_id]"] = packageId.toString()
        params["form[amount]"] = amount.toString()

        val url = "$apiUrl/checkout/select-coin-package"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData)).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * Programs are fetched for one machine, whose id is the last path segment.
     */
    fun getPrograms(machineId: Long, listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/programs/$machineId"

        val builder = RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun getAddons(listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/detergents"

        val builder = RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun getCart(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/cart"

        val builder = RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    /**
     * Posts the discount code as form[coupon] within the current checkout session.
     */
    fun applyDiscount(discountCode: String, listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/apply-coupon"
        val formParams = HashMap<String, String>()
        formParams["form[coupon]"] = discountCode

        val builder = RequestBuilder(Request.Method.POST, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))
            .with(RequestParams(formParams))

        makeRequest(builder, null)
    }

    /**
     * Maps the cart item type to the URL segment of its remove endpoint; any other type throws
     * IllegalArgumentException before a request is built, so callers may pass only MACHINE or
     * ADDON.
     */
    fun removeCartItem(type: CartItemType, id: Long, listener: ResponseListener<String>) {
        val typeNamespace = when (type) {
            CartItemType.MACHINE -> "machines"
            CartItemType.ADDON -> "detergents"
            else -> throw IllegalArgumentException("Illegal CartItemType")
        }

        // For example, ADDON with id 5 gives .../checkout/detergents/remove/5.
        val url = "$apiUrl/checkout/$typeNamespace/remove/$id"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    fun getTermsConditions(listener: ResponseListener<String>) {
        val url = "$apiUrl/user/terms"

        val builder = RequestBuilder(Request.Method.GET, url, listener)

        makeRequest(builder, null)
    }

    fun getFAQ(listener: ResponseListener<String>) {
        val url = "$apiUrl/info/faq"

        val builder = RequestBuilder(Request.Method.GET, url, listener)

        makeRequest(builder, null)
    }

    /**
     * Starts a card transaction; the three flags decide which stored-card fields go into the form,
     * and in every branch at most one of store_card, use_stored_card and overwrite_stored_card is
     * "1".
     */
    fun initPayzee(
        hasStoredCard: Boolean,
        reuseCard: Boolean,
        firstFailed: Boolean,
        paymentType: String?,
        listener: ResponseListener<String>

    ) {

        val url = "$apiUrl/checkout/start-cc-transaction"
        val params = HashMap<String, String>()
        // Normal path: no stored card with reuse gives store_card 1; stored card with reuse gives
        // use_stored_card 1; stored card without reuse gives overwrite_stored_card 1; no stored
        // card without reuse sends all three as 0.
        if (!firstFailed) {
            if (!hasStoredCard && reuseCard) {
                logInfo(this, "store_card 1")
                params.put("form[store_card]", "1")
            } else {
                logInfo(this, "store_card 0")
                params.put("form[store_card]", "0")
            }
            if (hasStoredCard && reuseCard) {
                logInfo(this, "use_stored_card 1")
                params.put("form[use_stored_card]", "1")
            } else {
                logInfo(this, "use_stored_card 0")
                params.put("form[use_stored_card]", "0")
            }
            if (hasStoredCard && !reuseCard) {
                logInfo(this, "overwrite_stored_card 1")
                params.put("form[overwrite_stored_card]", "1")
            } else {
                logInfo(this, "overwrite_stored_card 0")
                params.put("form[overwrite_stored_card]", "0")
            }
        } else {
            // After a failed first attempt the stored card is not used: use_stored_card is 0 and
            // overwrite_stored_card is 1 whatever hasStoredCard and reuseCard say, and store_card
            // is not sent at all.
            logInfo(this, "first failed")
            params.put("form[use_stored_card]", "0")
            params.put("form[overwrite_stored_card]", "1")
        }

        // A null, empty or whitespace-only payment type leaves form[payment_type] out entirely.
        if (paymentType != null && !paymentType.isBlank()) {
            params.put("form[payment_type]", paymentType)
        }

        val builder = RequestBuilder(Request.Method.POST, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))
            .with(RequestParams(params))

        logInfo(this, "start cc transaction params:")
        logInfo(this, "$params")

        makeRequest(builder, null)
    }

    /**
     * Polls the result of the payment whose id is held in sessionData.paymentId; this is the only
     * call that passes a tag, so cancelAll(requestTag) can stop pending polls.
     */
    fun getPayzeeStatus(requestTag: Any, listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/check-payment/" + sessionData.paymentId
        val builder = RequestBuilder(Request.Method.GET, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))

        makeRequest(builder, requestTag)
    }

    /**
     * Confirms the cart with a GET request, so no form body is sent.
     */
    fun postConfirmCart(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/confirm-cart"

        val builder = RequestBuilder(Request.Method.GET, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)

    }

    /**
     * Payment types for the cart checkout; getCoinPackagePaymentTypes below queries the list for
     * coin packages.
     */
    fun getPaymentTypes(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/payment-types"
        val builder = RequestBuilder(Request.Method.GET, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)
    }

    fun getCoinPackagePaymentTypes(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/coin-package-payment-types"
        val builder = RequestBuilder(Request.Method.GET, url, listener)
            .with(TokenAuthorization(sessionData.accessToken))
            .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)
    }

    /**
     * Checks out a coin package by its id with the chosen payment type; unlike
     * postSelectedCoinPackage, no amount is sent.
     */
    fun postCheckoutCoinPackage(
        coinPackage: CoinPackage,
        paymentType: String,
        listener: ResponseListener<String>
    ) {
        val url = "$apiUrl/checkout/checkout-coin-package"
        val params: MutableMap<String, String> = HashMap()
        params["form[payment_type]"] = paymentType
        params["form[package_id]"] = coinPackage.id.toString()
        val builder = RequestBuilder(Request.Method.POST, url, listener).with(
            TokenAuthorization(
                sessionData.accessToken
            )
        ).with(SessionAuthorization(sessionData)).with(RequestParams(params))
        makeRequest(builder, null)
    }

    fun requestInvoice(
        company: CheckoutFragment.CompanyData,
        listener: ResponseListener<String>
    ) {
        // Invoice fields come from the checkout company data and may be null.
        val params: MutableMap<String, String?> = HashMap()
        params["form[invoice_company_name]"] = company.name
        params["form[invoice_company_code]"] = company.code
        params["form[invoice_address]"] = company.address
        params["form[invoice_company_vat]"] = company.vat

        val url = "$apiUrl/checkout/need-invoice"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData)).with(RequestParams(params))

        makeRequest(builder, null)
    }

    /**
     * Starts the booked machines for the current checkout session.
     */
    fun startMachines(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/start"
        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        // VolleyLog.DEBUG is a static flag, so from here on verbose Volley logging stays on for
        // every request in the process.
        VolleyLog.DEBUG = true
        builder.retryPolicy = DefaultRetryPolicy(60000, 1, 1f)
        makeRequest(builder, null)
    }

    fun getOrderHistory(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/order-history"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
        makeRequest(builder, null)
    }

    fun getOrderInvoice(orderId: Long, listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/invoice/$orderId"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)
    }

    fun getHasStoredCard(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/has-stored-card"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
        makeRequest(builder, null)
    }

    /**
     * Current bookings and current orders (getOrders) come from separate profile endpoints, both
     * needing only the access token.
     */
    fun getBookings(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/current-bookings"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
        makeRequest(builder, null)
    }

    fun getOrders(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/current-orders"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
        makeRequest(builder, null)
    }

    /**
     * Single exit point for every call except getLocations: it appends LocalizedResponse last,
     * after the caller's modifiers, attaches the tag (null except in getPayzeeStatus), logs the
     * URL and queues the request.
     */
    private fun makeRequest(builder: RequestBuilder, requestTag: Any?) {
        val request = builder.with(LocalizedResponse(sessionData)).setTag(requestTag)

        if (request.url != null) logInfo(this, request.url.toString())

        // With zero retries each request is sent once, and a failure goes straight to the
        // listener's error path; in Volley's DefaultRetryPolicy the first number is the timeout in
        // milliseconds and the last is the backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            0,
            0,
            1f
        )

        // Volley's default queue delivers responses and errors to the listener on the main thread.
        requestQueue.add(request)
    }

    /**
     * Cancels every queued or in-flight request carrying this tag; Volley does not deliver a
     * cancelled request's result to its listener.
     */
    fun cancelAll(tag: Any) {
        requestQueue.cancelAll(tag)
    }

    /**
     * Extends the checkout lock with the access token only, without the session modifier.
     */
    fun extendReservation(listener: ResponseListener<String>) {
        val url = "$apiUrl/checkout/extend-lock"

        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))

        makeRequest(builder, null)
    }

    /**
     * Loads the menu configuration, sent with both the token and the session modifier.
     */
    fun getLocationConfiguration(listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/menu"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    /**
     * Each call opens the same private preference file through MainApplication.instance, not
     * through the context given to the constructor.
     */
    private fun getPreferences(): SharedPreferences {
        return MainApplication.instance.getSharedPreferences(
            "_",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Initializes an external locker with the access token only.
     */
    fun postInitExternalLocker(listener: ResponseListener<String>) {
        val url = "$apiUrl/external-lockers/init"

        val builder =
            RequestBuilder(Request.Method.POST, url, listener).with(TokenAuthorization(sessionData.accessToken))

        makeRequest(builder, null)
    }

    /**
     * Lists the available coin packages within the checkout session.
     */
    fun getCoinPackages(listener: ResponseListener<String>) {
        val url = "$apiUrl/catalog/coin-packages"

        val builder =
            RequestBuilder(Request.Method.GET, url, listener)
                .with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))

        makeRequest(builder, null)
    }

    /**
     * Reads the wallet balance with the access token only.
     */
    fun getWalletBalance(listener: ResponseListener<String>) {
        val url = "$apiUrl/profile/wallet-balance"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))

        makeRequest(builder, null)
    }

    /**
     * Takes the location as an Int parameter, sent as location_id and independent of
     * sessionData.locationID.
     */
    fun getLocationNews(locationId: Int, listener: ResponseListener<String>) {
        val url = "$apiUrl/news/list?location_id=$locationId"
        val builder =
            RequestBuilder(Request.Method.GET, url, listener).with(TokenAuthorization(sessionData.accessToken))
                .with(SessionAuthorization(sessionData))
        makeRequest(builder, null)
    }

}
