package com.drasalia.android.londris.webservice.modifiers

import com.drasalia.android.londris.util.SessionPreferences
import com.drasalia.android.londris.webservice.RequestBuilder

/** The checkout session and its location as headers, as they are at the time of the call. */
class SessionAuthorization(private val sessionData: SessionPreferences) : RequestModifier {
    override fun modify(builder: RequestBuilder) {
        builder.requestHeaders["X-Session-Id"] = sessionData.sessionID
        sessionData.locationID?.let { builder.requestHeaders["X-Location-Id"] = it.toString() }
    }
}
