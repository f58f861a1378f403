package com.drasalia.android.londris.parsers

import org.json.JSONObject

/**
 * Reads the card payment answers: the start of a payment ({"status":"success"|"failed"|"redirect",
 * "redirectUrl","paymentId"}) and its polled status ({"status":"pending"|"paid"|"failed"}).
 */
object PayzeeResponseParser {

    private val initStatuses = setOf("success", "failed", "redirect")

    /** The start's status, or null when the answer names none that the app knows. */
    fun parseInitPaymentResponse(response: String): String? =
        JSONObject(response).optString("status").takeIf { it in initStatuses }

    fun parseRedirectUrl(response: String): String = JSONObject(response).getString("redirectUrl")

    fun parsePaymentId(response: String): Long = JSONObject(response).getLong("paymentId")

    fun parsePaymentStatusSuccess(response: String): Boolean = JSONObject(response).optString("status") == "paid"

    fun parsePaymentStatusFailure(response: String): Boolean = JSONObject(response).optString("status") == "failed"
}

/** A washcoin package's payment status reads the same as a card payment's. */
typealias CheckoutCoinPackageResponseParser = PayzeeResponseParser
