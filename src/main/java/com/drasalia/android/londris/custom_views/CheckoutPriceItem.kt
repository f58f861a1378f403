package com.drasalia.android.londris.custom_views

import android.view.View
import android.widget.TextView
import com.drasalia.android.londris.R

/** A row of the checkout's price summary: its name and amount. */
class CheckoutPriceItem(private val view: View) {
    fun setName(name: String?) {
        view.findViewById<TextView>(R.id.price_item_name).text = name
    }

    fun setPrice(price: String) {
        view.findViewById<TextView>(R.id.price_item_value).text = price
    }
}
