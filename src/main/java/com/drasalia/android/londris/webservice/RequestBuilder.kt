package com.drasalia.android.londris.webservice

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.webservice.modifiers.RequestModifier
import java.nio.charset.Charset

/** A Volley string request that modifiers fill with headers, form fields and the body charset. */
class RequestBuilder(method: Int, url: String, listener: ResponseListener<String>) :
    StringRequest(method, url, listener, listener) {

    val requestHeaders: MutableMap<String, String> = HashMap()
    val formParams: MutableMap<String, String> = HashMap()
    /** The charset the answer is read in; null reads it as its headers say. */
    var responseCharset: Charset? = null

    fun with(modifier: RequestModifier): RequestBuilder {
        modifier.modify(this)
        return this
    }

    override fun getHeaders(): MutableMap<String, String> = requestHeaders

    override fun getParams(): MutableMap<String, String> = formParams

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val charset = responseCharset ?: return super.parseNetworkResponse(response)
        return Response.success(String(response.data, charset), HttpHeaderParser.parseCacheHeaders(response))
    }
}
