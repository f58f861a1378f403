package com.drasalia.android.londris.listeners

import com.drasalia.android.londris.models.Addon

/** The host of the detergent steps. */
interface AddonSelectListener {
    fun onAddonSelected(addon: Addon)
    fun onAmountSelected()
    fun onSkipAddons()
}
