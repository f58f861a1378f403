package com.drasalia.android.londris.listeners

/** The host of the home screen's buttons. */
interface HomeItemClickListener {
    fun onBuyWasherClicked()
    fun onBuyDryerClicked()
    fun onBuyAddonsClicked()
    fun onBuyLockersClicked()
    fun onBookWasherClicked()
    fun onBookWasherClicked(prepaid: Boolean, extended: Boolean)
    fun onBuyCoinPackageClicked()
}
