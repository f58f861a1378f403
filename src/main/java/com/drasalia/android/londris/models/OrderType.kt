package com.drasalia.android.londris.models

/** What is bought; intValue is the machine "type" the server sends, remoteValue its path segment. */
enum class OrderType(val intValue: Int, val remoteValue: String) {
    WASHER(1, "washers"),
    DRYER(2, "dryers"),
    ADDON(3, "detergents"),
    BUY_BOOKED_MACHINE(4, "booked");

    companion object {
        fun findByIntValue(value: Int): OrderType? = values().firstOrNull { it.intValue == value }
    }
}
