package com.drasalia.android.londris.webservice.modifiers

import com.drasalia.android.londris.webservice.RequestBuilder

/** The form fields of the body; a null value is sent as an empty field. */
class RequestParams(private val params: Map<String, String?>) : RequestModifier {
    override fun modify(builder: RequestBuilder) {
        for ((key, value) in params) {
            builder.formParams[key] = value ?: ""
        }
    }
}
