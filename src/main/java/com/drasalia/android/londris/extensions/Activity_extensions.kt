/*
 * Kotlin extensions for common Activity chores: lazy view lookup, permission checks, and launching
 * an Activity of a reified type with a map of extras. Every launcher here passes its map through
 * addExtras.
 */
package com.drasalia.android.londris.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.io.Serializable

// region Lazy Inline Functions

inline fun <reified T : View> Activity.lazyView(viewId: Int): Lazy<T?> =
    lazy {
        // The lookup runs on first access and its result is cached, null included, so the property
        // must not be read before the content view is set.
        findViewById<T?>(viewId)
    }

// endregion

// region Functions

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

inline fun <reified T : Activity> FragmentActivity.startActivityForResult(
    extras: Map<String, Any?> = emptyMap(),
    requestCode: Int
) = startActivityForResult(Intent(this, T::class.java).apply { addExtras(extras) }, requestCode)

inline fun <reified T : Activity> Context.startActivity(params: Map<String, Any?> = mapOf()) {
    val intent = Intent(this, T::class.java)
    intent.addExtras(params)
    startActivity(intent)
}

inline fun <reified T : Activity> Context.startActivityInFront(params: Map<String, Any?> = mapOf()) {
    val intent = Intent(this, T::class.java)
    intent.addExtras(params)
    // note: reorder to front - an already running instance is brought to the front
    // instead of a new one being created
    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    // Assigning flags replaces any flags already set, so this Intent carries only the reorder
    // flag.
    startActivity(intent)
}

fun Intent.addExtras(params: Map<String, Any?>) {
    for ((key, value) in params) {
        // A null value matches no branch and throws, and so does any other unsupported type. Keys
        // before it stay added. Int, Long and Boolean are tested before Serializable because their
        // boxed forms are also Serializable.
        when (value) {
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> throw Exception("Parameter type is not supported.")
        }
    }
}

// endregion
