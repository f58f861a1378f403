package com.drasalia.android.londris.webservice.modifiers

import com.drasalia.android.londris.webservice.RequestBuilder

/** The OAuth access token as a bearer header; with no token none is sent. */
class TokenAuthorization(private val accessToken: String?) : RequestModifier {
    override fun modify(builder: RequestBuilder) {
        accessToken?.let { builder.requestHeaders["Authorization"] = "Bearer $it" }
    }
}
