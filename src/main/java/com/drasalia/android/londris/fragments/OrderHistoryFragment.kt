/*
 * Lists the user's orders from the server and opens a tapped order's invoice in another app. Each
 * request raises the fragment's progress counter before it is sent, and its listener lowers it on
 * an answer or an error, so the overlay stays up while any request runs. After a token refresh,
 * the listeners send their request again through onRestartRequest. The fetched orders are kept in
 * a field, so a tapped position maps to an order id.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.CurrencyDecimal
import com.drasalia.android.londris.util.ToastHelper

/** The user's paid orders; a tap opens the order's invoice. */
class OrderHistoryFragment : BaseFragment() {

    /**
     * One row of the history; the invoice request is made with its id.
     */
    data class OrderHistoryItem(val id: Long, val price: CurrencyDecimal, val date: String, val location: String)

    /**
     * Each answer replaces this whole list; the ListView's positions index into it, so it must
     * match the adapter shown.
     */
    private var orders: List<OrderHistoryItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.list_title).text = translations.value["order_history"]
        view.findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            requestInvoice(orders[position].id)
        }
        requestOrders()
    }

    private fun requestOrders() {
        stateTracker.requestActivation()
        webService.getOrderHistory(GetOrderHistoryListener())
    }

    private fun requestInvoice(orderId: Long) {
        stateTracker.requestActivation()
        webService.getOrderInvoice(orderId, GetInvoiceListener(orderId))
    }

    inner class GetOrderHistoryListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestOrders()
        }

        // ends this call's progress: a refreshed token starts the call, and its progress, again
        override fun onErrorResponse(error: VolleyError?) {
            stateTracker.requestDeactivation()
            super.onErrorResponse(error)
        }

        override fun onResponse(response: String) {
            stateTracker.requestDeactivation()
            // The orders are stored before the view check, so the data is kept even when the view
            // is already gone.
            orders = ResponseParser.parseOrderHistoryItems(response)
            val view = view ?: return
            val currency = getString(R.string.currency_symbol)
            view.findViewById<ListView>(R.id.list).adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_list_item_1, orders.map { "${it.date} · ${it.location} · ${it.price} $currency" })
            // An empty history leaves the list empty and puts the no-orders text in the title
            // instead.
            if (orders.isEmpty()) view.findViewById<TextView>(R.id.list_title).text = translations.value["no_orders"]
        }
    }

    inner class GetInvoiceListener(private val orderId: Long) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestInvoice(orderId)
        }

        // ends this call's progress: a refreshed token starts the call, and its progress, again
        override fun onErrorResponse(error: VolleyError?) {
            stateTracker.requestDeactivation()
            super.onErrorResponse(error)
        }

        override fun onResponse(response: String) {
            stateTracker.requestDeactivation()
            val url = ResponseParser.parseOrderInvoiceUrl(response)
            if (url == null) {
                // A null invoice URL shows a toast, which is skipped when the fragment has no
                // context.
                context?.let { ToastHelper.show(it, translations.value["no_invoice"]) }
            } else {
                // Hands the URL to an app that handles a view intent for it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}
