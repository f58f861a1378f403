package com.drasalia.android.londris.fragments

import android.view.View
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.CartResponseParser

/** An order step that, when showCart is set, shows the cart's count and total in its host while it is shown. */
open class MiniCartShowerFragment(private val showCart: Boolean) : BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.findViewById<View>(R.id.mini_cart)?.visibility = View.GONE
    }

    fun onDataLoaded() {
        if (showCart) webService.getCart(MiniCartListener())
    }

    inner class MiniCartListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            onDataLoaded()
        }

        override fun onResponse(response: String) {
            if (view == null) return // the step is no longer shown
            val cart = CartResponseParser.parse(response)
            val miniCart = activity?.findViewById<TextView>(R.id.mini_cart) ?: return
            miniCart.text = getString(R.string.cart_summary, cart.items.size, "${cart.price} ${getString(R.string.currency_symbol)}")
            miniCart.visibility = if (cart.items.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
