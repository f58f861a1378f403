/*
 * Hosts the home fragment and receives its clicks through HomeItemClickListener. Each click
 * becomes an activity start whose extras choose the path that OrderActivity takes: an order type,
 * checkout, or a booking. The coin-package click opens SelectCoinPackageActivity instead. The
 * locker click first asks the server to set up an external locker, and it goes straight to
 * checkout only if that succeeds.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.fragments.HomeFragmentNoLocations
import com.drasalia.android.londris.listeners.HomeItemClickListener
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

/** The home screen: the location's machines to buy or book, detergent, a locker and washcoins. */
class HomeActivity : BaseDrawerActivity(), HomeItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(translations["home"])
        // After a recreation the fragment manager has already restored the fragment, so it is only
        // added on the first creation. It is not put on the back stack, so back leaves Home.
        if (savedInstanceState == null) showFragment(HomeFragmentNoLocations(), false)
    }

    override fun onBuyWasherClicked() = startOrder(OrderType.WASHER)

    override fun onBuyDryerClicked() = startOrder(OrderType.DRYER)

    override fun onBuyAddonsClicked() = startOrder(OrderType.ADDON)

    override fun onBuyLockersClicked() {
        // On failure the server's errors are shown as a toast and the user stays on Home.
        call({ mainApplication.webService.postInitExternalLocker(it) }) { response ->
            if (ResponseParser.parseSuccess(response)) {
                startActivity<OrderActivity>(mapOf(OrderActivity.EXTRA_KEY_CHECKOUT to true))
            } else {
                ToastHelper.show(this, ResponseParser.parseErrors(response))
            }
        }
    }

    /** Books as a basic reservation. */
    override fun onBookWasherClicked() = onBookWasherClicked(true, false)

    override fun onBookWasherClicked(prepaid: Boolean, extended: Boolean) {
        // OrderActivity checks the booking extra before the order type, so either value sends it
        // down the washer booking path.
        val booking = if (extended) OrderActivity.BOOKING_EXTENDED else OrderActivity.BOOKING_BASIC
        startActivity<OrderActivity>(mapOf(OrderActivity.EXTRA_KEY_BOOKING to booking))
    }

    override fun onBuyCoinPackageClicked() = startActivity<SelectCoinPackageActivity>()

    /**
     * The type goes in under EXTRAS_KEY_ORDER_TYPE, and OrderActivity reads it back as a
     * serializable extra.
     */
    private fun startOrder(type: OrderType) = startActivity<OrderActivity>(mapOf(EXTRAS_KEY_ORDER_TYPE to type))

    companion object {
        const val EXTRAS_KEY_ORDER_TYPE = "order_type"
    }
}
