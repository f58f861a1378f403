/*
 * A laundry with its id, shown name and position.
 */
package com.drasalia.android.londris.models

import android.location.Location

data class LaundryLocation(val id: Long, val name: String, val location: Location)
