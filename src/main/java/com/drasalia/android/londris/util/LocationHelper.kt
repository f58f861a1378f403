/*
 * Picks the laundry nearest the device, as measured by Location.distanceTo; gives null for an
 * empty list.
 */
package com.drasalia.android.londris.util

import android.location.Location
import com.drasalia.android.londris.models.LaundryLocation

object LocationHelper {
    fun findClosestLaundryLocation(deviceLocation: Location, locations: List<LaundryLocation>): LaundryLocation? =
        locations.minByOrNull { deviceLocation.distanceTo(it.location) }
}
