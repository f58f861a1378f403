/*
 * Sends the start-machines request and routes the user by its outcome: RememberActivity on
 * success, or ErrorApiActivity flagged with a start-machines error on failure. Either way the host
 * activity is then finished. A top-up flag from the fragment arguments decides when the request is
 * sent, either as soon as the view exists or after a button tap below a top-up success message.
 * The button path applies only when the wallet is enabled. The response listener is an inner
 * class, so it can reach the fragment's activity and call startMachines again to retry.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.drasalia.android.londris.BaseFragmentHolderActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.RememberActivity
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.bundleOf

class StartMachinesFragment : BaseFragment() {

    /**
     * Missing arguments or a missing key both give false, and the request then starts as soon as
     * the view is created.
     */
    private val topUpSuccess by lazy {
        arguments?.getBoolean(StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS, false) ?: false
    }


    companion object {
        /**
         * Stores the flag in the arguments bundle, where topUpSuccess reads it back lazily.
         */
        fun newInstance(topUpSuccess: Boolean): StartMachinesFragment {
            return StartMachinesFragment().apply {
                arguments = bundleOf(StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to topUpSuccess)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_start_machines, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Only the case of wallet enabled with a successful top-up waits for the user to tap; the
        // other two cases start at once.
        if (MainApplication.getInstance().walletEnabled) {
            if (topUpSuccess) {
                (activity as BaseFragmentHolderActivity).setScreenTitle(translations.value.get("topup_succesful"))
                view.findViewById<TextView>(R.id.text).text = translations.value.get("topup_sucessful_description")

                view.findViewById<Button>(R.id.button_start).apply {
                    text = translations.value.get("start")
                    setOnClickListener {
                        // A wallet top-up that is not a cart order goes back to HomeActivity
                        // without any request; otherwise the tap sends the start request.
                        if (mainApplication.isWalletTopUp && !mainApplication.isCartOrder) {
                            activity?.let {
                                it.startActivity(Intent(it, HomeActivity::class.java))
                            }

                            activity?.finish()
                        } else {
                            startMachines()
                        }
                    }
                }

                // The panel stays hidden while the screen waits for the tap; startMachines shows
                // it again only for the listed flavors.
                view.findViewById<View>(R.id.progress_panel).visibility = View.GONE
            } else {
                startMachines()
            }
        } else {
            startMachines()
        }

    }

    private fun startMachines() {
        // The progress panel is shown only for these app variants
        if (BuildConfig.FLAVOR == "wgls21"
            || BuildConfig.FLAVOR == "duwo"
            || BuildConfig.FLAVOR == "wcc"
        ) {
            view?.findViewById<View>(R.id.progress_panel)?.visibility = View.VISIBLE
        }

        // This runs before every request, including retries made through onRestartRequest.
        stateTracker.requestActivation()
        webService.startMachines(
            StartMachinesResponseListener()
        )
    }

    inner class StartMachinesResponseListener : AuthRequestResponseListener(mainApplication) {
        /**
         * A retry repeats the whole sequence, including the activation call and the progress
         * panel.
         */
        override fun onRestartRequest() {
            startMachines()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                // If the fragment is detached, activity is null, so no screen is started and
                // nothing is finished.
                activity?.let {
                    it.startActivity(Intent(it, RememberActivity::class.java))
                }

                activity?.finish()
            } else {
                // The flag lets ErrorApiActivity know the failure came from starting machines.
                val extras = mapOf(ErrorApiActivity.EXTRA_KEY_START_MACHINES_ERROR to true)

                activity?.let {
                    it.startActivity(Intent(it, ErrorApiActivity::class.java).apply { addExtras(extras) })
                }

                activity?.finish()
            }

        }
    }
}
