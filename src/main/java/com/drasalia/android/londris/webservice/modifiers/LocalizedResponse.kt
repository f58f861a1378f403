package com.drasalia.android.londris.webservice.modifiers

import com.drasalia.android.londris.util.SessionPreferences
import com.drasalia.android.londris.webservice.RequestBuilder
import java.util.Locale

/** Asks for the answer in the device's language and reads it as UTF-8. */
class LocalizedResponse(@Suppress("UNUSED_PARAMETER") sessionData: SessionPreferences) : RequestModifier {
    override fun modify(builder: RequestBuilder) {
        builder.requestHeaders["Accept-Language"] = Locale.getDefault().language
        builder.responseCharset = Charsets.UTF_8
    }
}
