/*
 * Lets the user choose an amount of one addon and posts that choice to the web service, then tells
 * the hosting context about success through AddonSelectListener. Each post gets its own
 * PostAddonListener carrying the amount, so a restarted request repeats the same amount. A failed
 * post shows a toast and asks the state tracker to deactivate. In the wgls21 flavor no view is
 * created, and a single unit is posted as soon as the fragment attaches.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

/**
 * When the fragment is built through the no-argument constructor, addon is a fresh Addon() rather
 * than one passed in.
 */
class SelectAddonAmountFragment(val addon: Addon) : MiniCartShowerFragment(true) {

    constructor() : this(Addon())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null gives the fragment no view, so onViewCreated does not run for this flavor
        // and the amount buttons never exist.
        if (BuildConfig.FLAVOR == "wgls21") {
            return null
        } else {
            return inflater.inflate(R.layout.fragment_select_addon_amount, container, false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This flavor has no amount screen and always orders a single unit
        if (BuildConfig.FLAVOR == "wgls21") {
            postAddon(1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_amount"))

        view.findViewById<TextView>(R.id.addon_name).text = addon.name

        // Each container is bound to a fixed amount of 1, 2 or 3, and a tap posts that amount
        // straight away.
        view.findViewById<View>(R.id.amount_1_container).setOnClickListener(AmountClickListener(1))
        view.findViewById<View>(R.id.amount_2_container).setOnClickListener(AmountClickListener(2))
        view.findViewById<View>(R.id.amount_3_container).setOnClickListener(AmountClickListener(3))

        onDataLoaded()
    }

    private fun postAddon(amount: Int) {
        // A new listener is created for every post so that onRestartRequest can replay exactly
        // this amount.
        val listener = PostAddonListener(amount)
        webService.postSelectedAddon(addon.id, amount, listener)
    }

    inner class AmountClickListener(private val amount: Int) : View.OnClickListener {

        override fun onClick(v: View?) {
            postAddon(amount)
        }
    }

    inner class PostAddonListener(private val amount: Int)
        : AuthRequestResponseListener(mainApplication) {

        /**
         * Re-enters postAddon, which builds a fresh listener with the same amount.
         */
        override fun onRestartRequest() {
            postAddon(amount)
        }

        override fun onResponse(response: String) {
            // The base listener handles the response before it is checked for success.
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                (context as? AddonSelectListener)?.onAmountSelected() // none once the step is gone
            } else {
                // A local copy lets the null check still hold when the toast is shown.
                val context = context
                if (context != null) {
                    ToastHelper.show(context, translations.value.get("error_select_addon"))
                }
                // The qualified this reaches the fragment's stateTracker from inside the inner
                // listener class.
                this@SelectAddonAmountFragment.stateTracker.requestDeactivation()
            }
        }
    }
}
