/*
 * One machine's state at a location: broken, available, busy and reserved flags, time left, order
 * type (null when unknown) and reservation details.
 */
package com.drasalia.android.londris.models

data class Machine(
    val id: Long,
    val name: String,
    val size: String,
    val isBroken: Boolean,
    val isAvailable: Boolean,
    val isBusy: Boolean,
    val isReserved: Boolean,
    val isReservedForMe: Boolean,
    val statusName: String,
    val leftTime: Int,
    val type: OrderType?,
    val showLeftTime: Boolean,
    val manufacturerCode: String,
    val hasExtraReservation: Boolean,
    val hasExtraReservationForMe: Boolean,
    val extraReservationTime: String
)
