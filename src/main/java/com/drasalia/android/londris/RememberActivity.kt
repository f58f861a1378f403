/*
 * Shows the translated remember message in the message layout.
 */
package com.drasalia.android.londris

import android.os.Bundle

/** Shown once the machines run. */
class RememberActivity : MessageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showMessage(translations["remember"])
    }
}
