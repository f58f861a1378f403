package com.drasalia.android.londris.extensions

import org.json.JSONArray
import org.json.JSONObject

// region JSON getters: a missing or null key gives the default

fun getString(jsonObject: JSONObject, key: String, default: String): String =
    if (jsonObject.isNull(key)) default else jsonObject.optString(key, default)

fun getInt(jsonObject: JSONObject, key: String, default: Int): Int = jsonObject.optInt(key, default)

fun getLong(jsonObject: JSONObject, key: String, default: Long): Long = jsonObject.optLong(key, default)

fun getBoolean(jsonObject: JSONObject, key: String, default: Boolean): Boolean = jsonObject.optBoolean(key, default)

/** The indices of the array; none for a null array. */
fun getIndices(jsonArray: JSONArray?): IntRange = 0 until (jsonArray?.length() ?: 0)

// endregion
