/*
 * Shows the cart's lines in a RecyclerView, with a name, a price and a remove button on each. A
 * remove tap is reported as the line's type and id through RemoveClickListener. New contents
 * arrive through setItems, which redraws every row.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.CartItem
import com.drasalia.android.londris.models.CartItemType

/** The cart's lines, each with a remove button where the server can remove it. */
class CartItemsAdapter(private val context: Context, private val removeClickListener: RemoveClickListener) :
    RecyclerView.Adapter<CartItemsAdapter.ViewHolder>() {

    interface RemoveClickListener {
        /**
         * Receives the type and id of the line whose remove button was tapped.
         */
        fun onRemove(type: CartItemType, itemId: Long)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<CartItem> = emptyList()

    /**
     * Replaces the whole list and redraws every row, so the caller passes the full cart after each
     * change.
     */
    fun setItems(items: List<CartItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cart, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // An amount above 1 is shown in front of the name: amount 2 with "Softener" gives "2 ×
        // Softener". An amount of 1 or less shows the name alone.
        view.findViewById<TextView>(R.id.item_name).text = if (item.amount > 1) "${item.amount} × ${item.name}" else item.name
        view.findViewById<TextView>(R.id.item_price).text = "${item.price} ${context.getString(R.string.currency_symbol)}"
        val remove = view.findViewById<View>(R.id.button_remove)
        // Locker lines get no remove button. Every other type shows it.
        remove.visibility = if (item.type == CartItemType.LOCKER) View.GONE else View.VISIBLE
        // The listener is set again on every bind. Rows are recycled, so a tap reports the line
        // bound to that row now.
        remove.setOnClickListener { removeClickListener.onRemove(item.type, item.id) }
    }
}
