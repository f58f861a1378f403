/*
 * Lists detergents, one name and price row each, inflating item_addon itself. That is why the
 * resource id given to ArrayAdapter is 0.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Addon

/** Detergents with their prices. */
class AddonsListAdapter(context: Context, items: MutableList<Addon>) : ArrayAdapter<Addon>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled view when there is one, and inflates a new row only when there is
        // not.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_addon, parent, false)
        // The list calls this only for positions within the item count, so the item is expected to
        // be present.
        val addon = getItem(position)!!
        view.findViewById<TextView>(R.id.item_name).text = addon.name
        // The price is followed by the currency symbol from resources.
        view.findViewById<TextView>(R.id.item_price).text = "${addon.price} ${context.getString(R.string.currency_symbol)}"
        return view
    }
}
