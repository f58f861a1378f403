/*
 * Loads the addons available for the machine called name and lists them, handing the user's choice
 * to the hosting context as AddonSelectListener. Attaching activates the state tracker and starts
 * the request. A response with no addons skips straight to onSkipAddons. A non-empty response
 * fills the adapter, calls onDataLoaded and deactivates the tracker. In every flavor but wgls21, a
 * header row is added whose tap also skips the addon step.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.AddonsListAdapter
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.parsers.ResponseParser

class SelectAddonFragment(
        val name: String
) : MiniCartShowerFragment(true) {

    /**
     * This is built on first use with an empty mutable list that the response later fills.
     * requireContext throws if that first use happens while the fragment is detached.
     */
    private val addonsListAdapter: AddonsListAdapter by lazy {
        AddonsListAdapter(
                requireContext(),
                mutableListOf()
        )
    }

    /**
     * The context is cast once and the result cached; a host that does not implement
     * AddonSelectListener fails here with a ClassCastException.
     */
    private val addonSelectListener: AddonSelectListener by lazy {
        context as AddonSelectListener
    }

    constructor() : this("")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_select_addon, container, false)
        val list = view.findViewById<ListView>(R.id.list_addons)
        // The header is inflated with the list as parent only for layout parameters and is not
        // attached until addHeaderView.
        val header = inflater.inflate(R.layout.item_addon_header, list, false)
        if (BuildConfig.FLAVOR != "wgls21") {
            list.addHeaderView(header)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_detergent"))
        val machineName = view.findViewById<TextView>(R.id.machine_name)
        machineName.text = name
        view.findViewById<ListView>(R.id.list_addons).let { list ->
            list.adapter = addonsListAdapter
            list.setOnItemClickListener { parent, _, position, _ ->
                // The header row has no item behind it and skips the addon selection
                val addon = parent.getItemAtPosition(position) as Addon?
                if(addon==null){
                    addonSelectListener.onSkipAddons()
                    return@setOnItemClickListener
                }
                addonSelectListener.onAddonSelected(addon)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Activation comes first; only the non-empty response path deactivates it again.
        stateTracker.requestActivation()
        requestAddons()
    }

    private fun requestAddons() {
        webService.getAddons(GetAddonsResponseListener())
    }

    inner class GetAddonsResponseListener :
            AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestAddons()
        }

        override fun onResponse(response: String) {
            val addons = ResponseParser.parseAddons(response)
            // For an empty result, neither onDataLoaded nor requestDeactivation is called.
            if(addons.isEmpty()){
                addonSelectListener.onSkipAddons()
                return
            }
            // addAll appends, so each successful response adds to whatever the adapter already
            // holds.
            addonsListAdapter.addAll(addons)
            onDataLoaded()
            stateTracker.requestDeactivation()
        }
    }
}
