package com.drasalia.android.londris.webservice.modifiers

import com.drasalia.android.londris.webservice.RequestBuilder

/** One part of a request: a header, the form fields or how the answer is read. */
interface RequestModifier {
    fun modify(builder: RequestBuilder)
}
