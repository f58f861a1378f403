/*
 * Tracks the device position through LocationManager. connect subscribes to every enabled
 * provider; each fix is stored and the listener is told. Until a fix arrives, getLastLocation
 * falls back to a provider's last known fix. disconnect stops the updates. Without the fine
 * location permission, nothing is requested.
 */
package com.drasalia.android.londris.util

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.drasalia.android.londris.extensions.hasPermission

/**
 * The device position from the framework's LocationManager, while connected and while the
 * location permission is granted.
 */
class DeviceLocationManager(private val context: Context, private val listener: LocationChangeListener) : LocationListener {

    interface LocationChangeListener {
        fun onDeviceLocationChanged()
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var lastLocation: Location? = null

    fun connect() {
        if (!context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return
        for (provider in locationManager.getProviders(true)) {
            // Updates come at most every 10 s and only after 10 m of movement, and they are
            // delivered on the main thread.
            locationManager.requestLocationUpdates(provider, 10_000L, 10f, this, Looper.getMainLooper())
        }
    }

    fun disconnect() {
        locationManager.removeUpdates(this)
    }

    fun getLastLocation(): Location? {
        if (lastLocation == null && context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Takes the first enabled provider that has a known fix; stays null if none has one,
            // and asks again on the next call.
            lastLocation = locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
        }
        return lastLocation
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        listener.onDeviceLocationChanged()
    }
}
