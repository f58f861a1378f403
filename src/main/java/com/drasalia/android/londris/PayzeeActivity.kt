/*
 * Shows the provider's payment page in a fragment, using the URL from the intent extra.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.fragments.PayzeeFragment

/** The card payment provider's page. */
class PayzeeActivity : BaseFragmentHolderActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenTitle(translations["payment"])
        // A missing URL extra is passed as an empty string.
        if (savedInstanceState == null) showFragment(PayzeeFragment.newInstance(intent.getStringExtra(EXTRA_KEY_URL) ?: ""), false)
    }

    companion object {
        const val EXTRA_KEY_URL = "url"
    }
}
