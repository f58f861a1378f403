/*
 * Shows one of two error messages in the shared message layout, chosen by a boolean extra.
 */
package com.drasalia.android.londris

import android.os.Bundle

/** A failed payment or a failed machine start. */
class ErrorApiActivity : MessageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing or false, the payment_error message is shown.
        val startMachinesError = intent.getBooleanExtra(EXTRA_KEY_START_MACHINES_ERROR, false)
        showMessage(translations[if (startMachinesError) "start_machines_error" else "payment_error"])
    }

    companion object {
        const val EXTRA_KEY_PAYMENT_ERROR = "payment_error"
        const val EXTRA_KEY_START_MACHINES_ERROR = "start_machines_error"
    }
}
