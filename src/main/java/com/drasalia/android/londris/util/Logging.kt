/*
 * Writes info and error logs under one tag; the source variants prefix the caller's simple class
 * name.
 */
package com.drasalia.android.londris.util

import android.util.Log

private const val TAG = "londris"

fun logInfo(message: String) {
    Log.i(TAG, message)
}

fun logInfo(source: Any, message: String) {
    Log.i(TAG, "${source.javaClass.simpleName}: $message")
}

fun logError(message: String) {
    Log.e(TAG, message)
}

fun logError(source: Any, message: String) {
    Log.e(TAG, "${source.javaClass.simpleName}: $message")
}
