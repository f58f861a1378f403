/*
 * One reservation time, with its booking count and availability flag.
 */
package com.drasalia.android.londris.models

data class BookingHours(val bookingCount: Long, val reservationTime: String, val isAvailable: Boolean)
