/*
 * Turns the cart answer's JSON into a Cart, filling missing fields with defaults so that a sparse
 * answer still parses.
 */
package com.drasalia.android.londris.parsers

import com.drasalia.android.londris.extensions.getIndices
import com.drasalia.android.londris.extensions.getInt
import com.drasalia.android.londris.extensions.getLong
import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.models.CartItem
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.util.CurrencyDecimal
import org.json.JSONObject

object CartResponseParser {

    /** Reads {"items":[{"id","type","name","amount","price"}],"discount","vat","price"}. */
    fun parse(response: String): Cart {
        val jObject = JSONObject(response)
        // optJSONArray gives null when items is missing or is not an array; getIndices then yields
        // no indices, so the cart has no items.
        val jItems = jObject.optJSONArray("items")
        val items = getIndices(jItems).map { i ->
            val jItem = jItems.getJSONObject(i)
            // Missing fields get defaults: id 0, name empty, amount 1 and price 0.00; an absent or
            // unknown type becomes MACHINE.
            CartItem(
                getLong(jItem, "id", 0),
                CartItemType.findByRemoteValue(getString(jItem, "type", "")),
                getString(jItem, "name", ""),
                getInt(jItem, "amount", 1),
                CurrencyDecimal(getString(jItem, "price", "0.00"))
            )
        }
        // Missing or null totals become 0.00; a text that is not a number makes CurrencyDecimal
        // throw.
        return Cart(
            items,
            CurrencyDecimal(getString(jObject, "discount", "0.00")),
            CurrencyDecimal(getString(jObject, "vat", "0.00")),
            CurrencyDecimal(getString(jObject, "price", "0.00"))
        )
    }
}
