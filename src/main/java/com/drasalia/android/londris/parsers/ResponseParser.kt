/*
 * Turns server JSON bodies into strings, flags and model objects such as machines, bookings,
 * programs, users and payment types, and pulls readable error text out of Volley failures. The
 * object holds no state, so each function depends only on its argument. Several list parsers log a
 * body that is not valid JSON and treat it as an empty array, while others let the JSONException
 * reach the caller. Error text is extracted in two steps: fixVolleyError turns the response bytes
 * into a new error's message, then parseJSONObject is tried before parseJSONArray.
 */
package com.drasalia.android.londris.parsers

import android.location.Location

import com.android.volley.VolleyError
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.extensions.getBoolean
import com.drasalia.android.londris.extensions.getIndices
import com.drasalia.android.londris.extensions.getInt
import com.drasalia.android.londris.extensions.getLong
import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.fragments.OrderHistoryFragment
import com.drasalia.android.londris.fragments.paymenttypes.PaymentType
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.models.BookingHours
import com.drasalia.android.londris.models.Bookings
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.models.FAQItem
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.models.LocationConfiguration
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.Program
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.util.CurrencyDecimal
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no fields, so any function can be called without setup and in any order.
 */
object ResponseParser {

    /**
     * The "text" field may be an array of fragments or a single string. The array form is tried
     * first and its elements are concatenated with no separator, so ["Intro ", "rules"] gives
     * "Intro rules". When "text" is a plain string, getJSONArray throws and the catch reads it
     * directly. The JSONObject is built outside the try, so a body that is not JSON still throws.
     */
    fun parseTermsConditions(response: String): String {
        val jsonObject = JSONObject(response)
        return try {
            val jArray = jsonObject.getJSONArray("text")
            var text = ""
            for (i in getIndices(jArray)) {
                // Each element is appended through string templating, so non-string elements
                // appear as their toString form.
                text += jArray[i]
            }
            text
        } catch (e: JSONException) {
            jsonObject.getString("text")
        }
    }

    @Throws(JSONException::class)
    fun parseDeprecated(response: String, name: String): String {
        val obj = JSONObject(response)
        return obj.getString(name)
    }

    /**
     * Throws JSONException when the body lacks "redirectUrl".
     */
    fun parseRedirectUrl(response: String): String {
        val obj = JSONObject(response)
        return obj.getString("redirectUrl")
    }

    /**
     * Behaves the same as parseDeprecated: it returns the named top-level string or throws.
     */
    fun parseToken(response: String, name: String): String {
        val obj = JSONObject(response)
        return obj.getString(name)
    }

    /**
     * Each entry must contain "id", "name", "onlyPreferred" and a "coordinates" object, because
     * the strict getters throw on a missing key and abort the whole list.
     */
    fun parseLocations(response: JSONArray): List<LaundryLocation> {
        val items = ArrayList<LaundryLocation>()
        for (i in getIndices(response)) {
            val jObject = response.getJSONObject(i)
            val id = jObject.getLong("id")
            val name = jObject.getString("name")
            val onlyPreferred = jObject.getBoolean("onlyPreferred")
            // The Location is created with an empty provider name and serves only as a holder for
            // coordinates.
            val location = Location("")
            val jCoordinates = jObject.getJSONObject("coordinates")
            // Latitude and longitude are set only when both are present and non-null. Otherwise
            // the Location keeps its default coordinates of 0.0, 0.0 instead of taking just one
            // axis.
            if (!jCoordinates.isNull("lat") && !jCoordinates.isNull("lng")) {
                location.latitude = jCoordinates.getDouble("lat")
                location.longitude = jCoordinates.getDouble("lng")
            }
            // Build-time app name: some apps list only preferred locations, the others only non-preferred ones
            if (("tidypoint" == "cleanhub") || ("tidypoint" == "homenest")) {
                if (onlyPreferred) {
                    items.add(LaundryLocation(id, name, location))
                }
            } else {
                if (!onlyPreferred) {
                    items.add(LaundryLocation(id, name, location))
                }
            }
        }
        return items
    }

    /**
     * Checks three error shapes in priority order: a non-empty "error_description" string, an
     * "errors" object, then an "errors" array. For an object, every value is followed by ". ", so
     * {"errors":{"email":"Taken","phone":"Invalid"}} gives "Taken. Invalid. " in the key
     * iterator's order. Array elements are each followed by a single space.
     */
    private fun parseJSONObject(message: String?): String {
        val jsonObject = JSONObject(message)
        var errorMessage = jsonObject.optString("error_description")
        if (errorMessage.isNotEmpty()) {
            return errorMessage
        }
        val jsonObjectErrors = jsonObject.optJSONObject("errors")
        if (jsonObjectErrors != null) {
            // The message is reset here so that an empty "error_description" read above does not
            // carry into the joined text.
            errorMessage = ""
            val keyItr = jsonObjectErrors.keys()
            while (keyItr.hasNext()) {
                errorMessage += jsonObjectErrors.optString(keyItr.next()) + ". "
            }
            return errorMessage
        }
        val jsonArrayErrors = jsonObject.optJSONArray("errors")
        errorMessage = ""
        for (i in getIndices(jsonArrayErrors)) {
            errorMessage += "${jsonArrayErrors.getString(i)} "
        }
        return errorMessage
    }

    @Throws(JSONException::class)
    private fun parseJSONArray(message: String?): String {
        // Used as the second attempt when the body is a JSON array rather than an object. The
        // array is pretty-printed with two-space indentation and returned whole as the message.
        val jsonArray = JSONArray(message)
        logError(this, jsonArray.toString(2))
        return jsonArray.toString(2)
    }

    /**
     * Replaces the incoming error with one whose message is the raw response body, decoded by
     * Kotlin's String(ByteArray) as UTF-8. When the error or its networkResponse is null, the
     * message is a fixed sentence that is not JSON, so later JSON parsing of it fails.
     */
    fun fixVolleyError(error: VolleyError?): VolleyError {
        if (error?.networkResponse == null) {
            return VolleyError("Error is null or error.networkResponse is null")
        }
        // Null body data becomes an empty byte array, so this never passes null to the String
        // constructor.
        val errorString = String(error.networkResponse.data ?: ByteArray(0))
        return VolleyError(errorString)
    }

    fun parseErrorMessage(volleyError: VolleyError?): String {
        // All later steps read err.message, the body text produced by fixVolleyError.
        val err = fixVolleyError(volleyError)
        logError(this, "FIX ME: ${err.message}")
        return try {
            // Each parser runs twice, once for the log and once for the result, so both attempts
            // have the same outcome.
            logError(this, "Parsed JSONObject: ${parseJSONObject(err.message)}")
            parseJSONObject(err.message)
        } catch (e: JSONException) {
            logError(this, "Could not parse JSONObject, trying to parse JSONArray")
            try {
                logError(this, "Parsed JSONArray: ${parseJSONArray(err.message)}")
                parseJSONArray(err.message)
            } catch (e: JSONException) {
                logError(this, "Could not parse JSONObject and JSONArray: ${err.message}")
                logError(this, "Could not parse error message: ${err.message}")
                // Reached when the body is neither a JSON object nor an array. The raw body text,
                // or the fixed sentence from fixVolleyError, is returned as it is.
                err.message ?: "Unexpected error."
            }
        }
    }

    /**
     * Takes a raw body string instead of a VolleyError and applies the same three-shape extraction
     * without the fallbacks.
     */
    fun parseErrors(response: String): String {
        return parseJSONObject(response)
    }

    /**
     * The JSONObject is built outside any try, so a non-JSON body throws to the caller. This
     * includes the fixed sentence produced when there is no network response. An absent "error"
     * key yields an empty string.
     */
    fun parseErrorCode(volleyError: VolleyError?): String {
        val fixedError = fixVolleyError(volleyError)
        val json = JSONObject(fixedError.message)
        return json.optString("error")
    }

    fun parseOrderItems(response: String): List<Machine> {
        val items = mutableListOf<Machine>()
        // A malformed body is logged and replaced by an empty array, so the function returns an
        // empty list instead of throwing.
        val jsonArray = try {
            JSONArray(response)
        } catch (e: JSONException) {
            logError(this, "Could not parse JSON: $response")
            e.printStackTrace()
            JSONArray("[]")
        }
        for (i in getIndices(jsonArray)) {
            val jsonObject = jsonArray.getJSONObject(i)
            // The numeric type is read first so OrderType.findByIntValue can map it into the
            // Machine's type slot.
            val type = getInt(jsonObject, "type", 0)

            val item =
                Machine(
                    getLong(jsonObject,"id", 0),
                    getString(jsonObject,"name", ""),
                    getString(jsonObject,"size", ""),
                    getBoolean(jsonObject,"isBroken", false),
                    getBoolean(jsonObject, "isAvailable", false),
                    getBoolean(jsonObject,"isBusy", false),
                    getBoolean(jsonObject,"isReserved", false),
                    getBoolean(jsonObject,"isReservedForMe", false),
                    getString(jsonObject,"statusName", ""),
                    getInt(jsonObject,"secLeft", 0),
                    OrderType.findByIntValue(type),
                    getBoolean(jsonObject,"showLeftTime", false),
                    getString(jsonObject,"manufacturerCode", ""),
                    getBoolean(jsonObject,"hasExtraReservation", false),
                    getBoolean(jsonObject,"hasExtraReservationForMe", false),
                    getString(jsonObject,"extraReservationTime", "")
                )

            items.add(item)
        }
        return items
    }

    fun parseLastOrderLocationId(response: String): Int {
        val jObject = JSONObject(response)
        // Passes 0 as the default for "locationId"; an invalid body still throws from the
        // constructor above.
        return getInt(jObject,"locationId", 0)
    }

    fun parseBookingHoursItems(response: String): List<BookingHours> {
        val items = mutableListOf<BookingHours>()
        // Uses the same empty-array fallback as parseOrderItems when the body is not a JSON array.
        val jsonArray = try {
            JSONArray(response)
        } catch (e: JSONException) {
            logError(this, "Could not parse JSON: $response")
            e.printStackTrace()
            JSONArray("[]")
        }
        for (i in getIndices(jsonArray)) {
            val jsonObject = jsonArray.getJSONObject(i)
            val item =
                BookingHours(
                    getLong(jsonObject,"bookingCount", 0),
                    getString(jsonObject,"reservationTime", ""),
                    getBoolean(jsonObject,"isAvailable", false)
                )
            items.add(item)
        }
        return items
    }

    /**
     * Mixes the getString helper with JSONObject's own opt methods. The flags default to false and
     * the default location id to 0L.
     */
    fun parseUser(response: String): User {
        val jObject = JSONObject(response)
        return User(
            getString(jObject,"email", ""),
            getString(jObject,"first_name", ""),
            getString(jObject,"last_name", ""),
            getString(jObject,"phone", ""),
            getString(jObject,"password", ""),
            getString(jObject,"password_repeat", ""),
            jObject.optBoolean("is_company", false),
            getString(jObject,"company_name", ""),
            getString(jObject,"company_code", ""),
            getString(jObject,"address", ""),
            getString(jObject,"company_vat", ""),
            jObject.optBoolean("newsletter", false),
            jObject.optBoolean("send_notifications", false),
            jObject.optLong("default_location_id", 0L),
            jObject.optString("wallet_balance", null)
        )
    }

    /**
     * Never throws JSONException: an invalid body is logged and the result stays false, the same
     * as an explicit false.
     */
    fun parseSuccess(response: String): Boolean {
        var result = false
        val jObject: JSONObject

        try {
            jObject = JSONObject(response)
            result = getBoolean(jObject, "success", false)
        } catch (e: JSONException) {
            logError(this, "Error parsing JSON: $response")
            e.printStackTrace()
        }
        return result
    }

    /**
     * Unlike the order and booking-hour parsers, this has no fallback, so an invalid body throws
     * JSONException.
     */
    fun parseFAQItems(response: String): List<FAQItem> {
        val items = mutableListOf<FAQItem>()
        val jsonArray = JSONArray(response)
        for (i in getIndices(jsonArray)) {
            val jObject = jsonArray.getJSONObject(i)
            val item =
                FAQItem(
                    getLong(jObject, "id", 0),
                    getString(jObject, "question", ""),
                    getString(jObject, "answer", "")
                )
            items.add(item)
        }
        return items
    }

    /**
     * Prices arrive as strings and become CurrencyDecimal values, with "0.00" passed as the
     * default. An invalid body throws.
     */
    fun parseAddons(response: String): ArrayList<Addon> {
        val items = ArrayList<Addon>()
        val jsonArray = JSONArray(response)
        for (i in getIndices(jsonArray)) {
            val jObject = jsonArray.getJSONObject(i)
            val item =
                Addon(
                    getLong(jObject, "id", 0),
                    getString(jObject, "name", "UNKNOWN"),
                    CurrencyDecimal(getString(jObject, "price", "0.00")),
                    getString(jObject, "description", "No description.")
                )
            items.add(item)
        }
        return items
    }

    fun parsePrograms(response: String): ArrayList<Program> {
        // The full response body is logged at info level before parsing.
        logInfo(this, response)
        val items = ArrayList<Program>()
        val jsonArray = JSONArray(response)
        for (i in getIndices(jsonArray)) {
            val jObject = jsonArray.getJSONObject(i)
            val item =
                Program(
                    getLong(jObject, "id", 0),
                    CurrencyDecimal(getString(jObject, "price", "0.00")),
                    getInt(jObject, "temperature", 0),
                    getInt(jObject, "duration", 0),
                    getString(jObject, "name", "NO NAME"),
                    getString(jObject, "description", "No description.")
                )
            items.add(item)
        }
        return items
    }

    fun parseOrderHistoryItems(response: String): List<OrderHistoryFragment.OrderHistoryItem> {
        val items = mutableListOf<OrderHistoryFragment.OrderHistoryItem>()
        // Falls back to an empty array on invalid JSON, in the same way as the other history-style
        // parsers.
        val jsonArray = try {
            JSONArray(response)
        } catch (e: JSONException) {
            logError(this, "Could not parse JSON: $response")
            e.printStackTrace()
            JSONArray("[]")
        }

        for (i in getIndices(jsonArray)) {
            val jsonObject = jsonArray.getJSONObject(i)
            val item =
                OrderHistoryFragment.OrderHistoryItem(
                    getLong(jsonObject, "id", 0),
                    CurrencyDecimal(getString(jsonObject, "price_total", "0.00")),
                    getString(jsonObject, "date", ""),
                    getString(jsonObject, "location", "")
                )
            items.add(item)
        }
        return items
    }

    /**
     * Accepts either an array of payment types or a single object. When the body is not an array,
     * jsonArray stays null and the body is parsed as one object instead.
     */
    fun parsePaymentTypeItems(response: String): List<PaymentType> {
        val paymentTypes = mutableListOf<PaymentType>()
        var jsonArray: JSONArray? = null
        try {
            jsonArray = JSONArray(response)
        } catch (ignored: JSONException) {}
        if (jsonArray == null) {
            try {
                val jsonObject = JSONObject(response)
                val aPaymentType = PaymentType(
                    getString(jsonObject, "id", ""),
                    getString(jsonObject, "name", "")
                )
                // Only entries with a non-blank id and a non-blank name are kept. For example,
                // [{"id":"card","name":"Card"},{"id":"","name":"Cash"}] yields only the card
                // entry.
                if (!aPaymentType.id.isNullOrBlank() && !aPaymentType.name.isNullOrBlank()) {
                    paymentTypes.add(aPaymentType)
                }
            } catch (e: Exception) {
                if (BuildConfig.DEBUG_MODE) {
                    e.printStackTrace()
                }
            }
        } else {
            for (i in getIndices(jsonArray)) {
                // Each element has its own try, so one malformed entry is skipped without stopping
                // the rest of the array.
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val aPaymentType = PaymentType(
                        getString(jsonObject, "id", ""),
                        getString(jsonObject, "name", "")
                    )
                    if (!aPaymentType.id.isNullOrBlank() && !aPaymentType.name.isNullOrBlank()) {
                        paymentTypes.add(aPaymentType)
                    }
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return paymentTypes
    }

    /**
     * Each capability flag is read with false passed as the default.
     */
    fun parseLocationConfiguration(response: String): LocationConfiguration {
        val jObject = JSONObject(response)
        return LocationConfiguration(
            getBoolean(jObject, "hasDetergents", false),
            getBoolean(jObject, "hasWashers", false),
            getBoolean(jObject, "hasDryers", false),
            getBoolean(jObject, "hasBasicReservation", false),
            getBoolean(jObject, "hasExtendedReservation", false),
            getBoolean(jObject, "hasExternalLockers", false),
            getBoolean(jObject, "hasWashCoins", false)
        )
    }

    /**
     * The "simple" and "extended" arrays are both required; getJSONArray throws if either is
     * missing. Both arrays use the same machine keys, and the two lists differ only in the flags
     * set below.
     */
    fun parseBookingItems(response: String): Bookings {
        val jObject = JSONObject(response)
        val jsonMachineArray = jObject.getJSONArray("simple")
        val simpleMachines = mutableListOf<Machine>()
        for (i in getIndices(jsonMachineArray)) {
            val jObjectMachine = jsonMachineArray.getJSONObject(i)
            val id = getLong(jObjectMachine, "machineId", 0)
            val name = getString(jObjectMachine, "machineName", "")
            val size = getString(jObjectMachine, "machineSize", "")
            val secLeft = getInt(jObjectMachine, "secLeft", 0)
            // Every booked machine is a washer regardless of the response, and both lists mark it
            // available and reserved for this user.
            val orderType = OrderType.WASHER
            // In both lists, the booking's reservationTime is stored in the Machine's
            // extraReservationTime field.
            val reservationTime = getString(jObjectMachine, "reservationTime", "")
            val item =
                Machine(
                    id,
                    name,
                    size,
                    isBroken = false,
                    isAvailable = true,
                    isBusy = false,
                    isReserved = true,
                    isReservedForMe = true,
                    statusName = "",
                    leftTime = secLeft,
                    type = orderType,
                    showLeftTime = true,
                    manufacturerCode = "",
                    hasExtraReservation = false,
                    hasExtraReservationForMe = false,
                    extraReservationTime = reservationTime
                )
            simpleMachines.add(item)
        }

        val extendedMachines = mutableListOf<Machine>()
        val jsonExtendedMachineArray = jObject.getJSONArray("extended")
        for (i in getIndices(jsonExtendedMachineArray)) {
            val jObjectMachine = jsonExtendedMachineArray.getJSONObject(i)
            val id = getLong(jObjectMachine, "machineId", 0)
            val name = getString(jObjectMachine, "machineName", "")
            val size = getString(jObjectMachine, "machineSize", "")
            val secLeft = getInt(jObjectMachine, "secLeft", 0)
            val orderType = OrderType.WASHER
            val reservationTime = getString(jObjectMachine, "reservationTime", "")
            val item =
                Machine(
                    id,
                    name,
                    size,
                    isBroken = false,
                    isAvailable = true,
                    isBusy = false,
                    isReserved = true,
                    isReservedForMe = true,
                    statusName = "",
                    leftTime = secLeft,
                    type = orderType,
                    showLeftTime = false,
                    manufacturerCode = "",
                    hasExtraReservation = true,
                    hasExtraReservationForMe = true,
                    extraReservationTime = reservationTime
                )
            extendedMachines.add(item)
        }

        return Bookings(simpleMachines, extendedMachines)
    }

    fun parseCoinPackages(response: String): ArrayList<CoinPackage> {
        val items = ArrayList<CoinPackage>()
        val jsonArray = JSONArray(response)
        for (i in getIndices(jsonArray)) {
            val jObject = jsonArray.getJSONObject(i)
            val item =
                CoinPackage(
                    getLong(jObject, "id", 0),
                    getString(jObject, "name", "UNKNOWN"),
                    getString(jObject, "description", "No description."),
                    CurrencyDecimal(getString(jObject, "price", "0.00")),
                    CurrencyDecimal(getString(jObject, "creditCount", "0.00"))
                )
            items.add(item)
        }
        return items
    }

    /**
     * Only the first element of the array is used.
     */
    fun parseLocationNews(response: String): JSONObject? {
        val jsonArray = JSONArray(response)

        // isNull(0) is also true for an empty array, because an index out of range reads as null,
        // so an empty array returns null.
        return if (jsonArray.isNull(0)) {
            null
        } else {
            jsonArray.getJSONObject(0)
        }
    }

    fun parseOrderInvoiceUrl(response: String): String? {
        var result: String? = null

        val jObject = JSONObject(response)

        // "success" is read as a string and then converted. Kotlin's toBoolean is true only for
        // "true" in any letter case, and a JSON boolean true reads back as the string "true".
        val success = jObject.getString("success").toBoolean()

        if (success) {
            // "download_url" is required only when the request succeeded; if it is missing then,
            // getString throws. Otherwise the function returns null.
            result = jObject.getString("download_url")
        }

        return result
    }
}
