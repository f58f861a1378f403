/*
 * Shows the terms, fetched from the server, in the message layout. The home button is hidden
 * there, and the activity is its own response listener.
 */
package com.drasalia.android.londris

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import com.android.volley.VolleyError
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

/** The terms and conditions, readable before login. */
class TCLoggedOutActivity : MessageActivity(), ResponseListener<String> {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = translations["terms"]
        // Hidden because Home is only for logged-in users.
        findViewById<Button>(R.id.button_home).visibility = View.GONE
        MainApplication.instance.webService.getTermsConditions(this)
    }

    override fun onResponse(response: String) {
        // The returned HTML is parsed in legacy mode, and the resulting styled text is shown as
        // the message.
        showMessage(Html.fromHtml(ResponseParser.parseTermsConditions(response), Html.FROM_HTML_MODE_LEGACY))
    }

    override fun onErrorResponse(error: VolleyError?) {
        // On an error only a toast appears, and the message stays empty.
        ToastHelper.show(this, ResponseParser.parseErrorMessage(error))
    }
}
