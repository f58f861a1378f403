/*
 * Flags for what a laundry location offers: machines, detergents, reservations, lockers and
 * washcoins.
 */
package com.drasalia.android.londris.models

data class LocationConfiguration(
    val hasDetergents: Boolean,
    val hasWashers: Boolean,
    val hasDryers: Boolean,
    val hasBasicReservation: Boolean,
    val hasExtendedReservation: Boolean,
    val hasExternalLockers: Boolean,
    val hasWashCoins: Boolean
)
