package com.drasalia.android.londris.util

import android.content.Context

/** The app's texts by key: each key is a string resource of the same name. */
class Translations(private val context: Context) {
    operator fun get(key: String): String? {
        val id = if (key.isEmpty()) 0 else context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
