package com.drasalia.android.londris.models

/** The user's simple and extended bookings at a location. */
data class Bookings(val simple: List<Machine>, val extended: List<Machine>)
