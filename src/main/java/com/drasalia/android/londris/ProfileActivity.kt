/*
 * Hosts the profile fragment under the translated Profile title.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.fragments.ProfileFragment

/** The drawer's Profile screen. */
class ProfileActivity : BaseDrawerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(translations["profile"])
        // Added only on the first creation, because a recreation restores it.
        if (savedInstanceState == null) showFragment(ProfileFragment(), false)
    }
}
