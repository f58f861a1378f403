/*
 * Shows a message as a long toast in the given context.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.widget.Toast

object ToastHelper {
    fun show(context: Context, message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
