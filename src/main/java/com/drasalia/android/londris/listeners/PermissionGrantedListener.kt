package com.drasalia.android.londris.listeners

/** A fragment that waits for the location permission its host asks for. */
interface PermissionGrantedListener {
    fun onLocationPermissionGranted()
}
