/*
 * Shows the home screen for a single laundry location and reveals its action buttons as server
 * responses arrive. Each resume fetches bookings, orders and the location list. The location
 * response picks the stored default location, or else the first one, saves it to session
 * preferences and starts a new session. The session response clears the cached washer count and
 * configuration, then requests the configuration and the washer, dryer and detergent lists.
 * checkLocationConfiguration needs both the washer count and the configuration, so it runs only
 * after the later of the two replies.
 */
package com.drasalia.android.londris.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import com.android.volley.VolleyError
import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.OrderActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LocationSpinnerAdapter
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.HomeItemClickListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.models.LocationConfiguration
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared fields hold state across listener callbacks. Each tracked request calls
 * stateTracker.requestActivation before it is sent, and its listener calls requestDeactivation
 * once the reply arrives.
 */
class HomeFragmentNoLocations : BaseFragment() {

    /**
     * The hosting context must implement HomeItemClickListener. The cast runs on the first button
     * click and is cached after that.
     */
    private val itemClickListener: HomeItemClickListener by lazy { context as HomeItemClickListener }

    /**
     * Built on first use because requireContext throws when the fragment is detached. The
     * locations listener checks context before it reaches this adapter.
     */
    private val locationsAdapter: LocationSpinnerAdapter by lazy { LocationSpinnerAdapter(requireContext()) }

    /**
     * Stays null until a configuration response is parsed, and is reset on each new session so an
     * older location's settings are never applied.
     */
    private var locationConfiguration: LocationConfiguration? = null

    /**
     * WASHERS_UNKNOWN until the washer list arrives. A value of 0 means the location has no
     * washers, which differs from unknown.
     */
    private var washersCount: Int = WASHERS_UNKNOWN


    /**
     * Both chains restart on every resume, so returning to Home reloads the location and its
     * buttons from scratch.
     */
    override fun onResume() {
        super.onResume()
        requestBookings()
        requestLocations()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, parent, false)
    }

    /**
     * The book_washer listener set here takes no reservation flags. checkLocationConfiguration
     * later replaces it with one that passes them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Does nothing when the fragment is detached. Otherwise it opens OrderActivity with the
        // BUY_BOOKED_MACHINE order type.
        view.findViewById<View>(R.id.button_laundry_details).setOnClickListener { context?.let {
            val extras = mapOf(
                    HomeActivity.EXTRAS_KEY_ORDER_TYPE to OrderType.BUY_BOOKED_MACHINE
            )

            val intent = Intent(it, OrderActivity::class.java)
            intent.addExtras(extras)
            it.startActivity(intent)
        } }
        view.findViewById<View>(R.id.buy_washer).setOnClickListener { itemClickListener.onBuyWasherClicked() }
        view.findViewById<View>(R.id.buy_dryer).setOnClickListener { itemClickListener.onBuyDryerClicked() }
        view.findViewById<View>(R.id.buy_addons).setOnClickListener { itemClickListener.onBuyAddonsClicked() }
        view.findViewById<View>(R.id.buy_locker).setOnClickListener { itemClickListener.onBuyLockersClicked() }
        view.findViewById<View>(R.id.book_washer).setOnClickListener { itemClickListener.onBookWasherClicked() }
        view.findViewById<View>(R.id.buy_washcoins).setOnClickListener { itemClickListener.onBuyCoinPackageClicked() }
    }


    /**
     * Matches by id against userPreferences.defaultLocationId. Returns null for an empty list or
     * when no id matches.
     */
    private fun getDefaultLocation(locations: List<LaundryLocation>): LaundryLocation? {

        val defaultLocationId = mainApplication.userPreferences.defaultLocationId

        logInfo(this, "getDefaultLocation, defaultLocationId = $defaultLocationId")
        logInfo(this, "locations: $locations")

        return locations.firstOrNull { it.id == defaultLocationId }
    }


    /**
     * Does nothing if the view has not been created yet or has already been destroyed.
     */
    fun bindSpinner() {
        view?.let {

            val spinner = it.findViewById<Spinner>(R.id.spinner_select_location)

            spinner.setBackgroundResource(R.drawable.input_default)

            spinner.adapter = locationsAdapter
        }
    }

    /**
     * Three flavors never show the details button. Nothing in this fragment hides the button again
     * after it is shown.
     */
    fun showPendingOrders() {
        if (BuildConfig.FLAVOR != "wgls21" && BuildConfig.FLAVOR != "duwo" && BuildConfig.FLAVOR != "wcc") {
            view?.let { view ->
                view.findViewById<View>(R.id.button_laundry_details).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each of the three calls gets its own activation. Each listener carries the button to hide
     * and the type that decides how its count is used. Detergents use ADDON.
     */
    private fun requestWashers() {
        logInfo(this, "request washers")

        stateTracker.requestActivation()
        webService.getMachines(OrderType.WASHER, GetWashersResponseListener(R.id.buy_washer,
                OrderType.WASHER))

        stateTracker.requestActivation()
        webService.getMachines(OrderType.DRYER, GetWashersResponseListener(R.id.buy_dryer,
                OrderType.DRYER))

        stateTracker.requestActivation()
        webService.getDetergents(GetWashersResponseListener(R.id.buy_addons,
                OrderType.ADDON))
    }

    private fun requestLocationConfiguration() {
        logInfo(this, "request location configuration")

        stateTracker.requestActivation()
        webService.getLocationConfiguration(GetLocationConfigurationResponseListener())
    }


    private fun requestLocations() {

        stateTracker.requestActivation()
        webService.getLocations(GetLocationsResponseListener())
    }


    /**
     * Bookings and orders share one listener type, so a non-empty reply from either one shows the
     * details button.
     */
    private fun requestBookings() {

        stateTracker.requestActivation()
        webService.getBookings(GetPendingOrdersResponseListener())

        stateTracker.requestActivation()
        webService.getOrders(GetPendingOrdersResponseListener())
    }


    private fun requestNewSession() {

        stateTracker.requestActivation()
        webService.postNewSession(PostNewSessionResponseListener())
    }

    /**
     * Reads the "name" and "text" keys with getString, which throws JSONException if a key is
     * missing. The dialog cannot be cancelled, so only the OK button closes it.
     */
    fun showLocationNews(newsObject: JSONObject) {
        view?.let { view ->

            val newsButton = view.findViewById<Button>(R.id.button_location_news)

            newsButton.text = newsObject.getString("name")
            newsButton.visibility = View.VISIBLE
            newsButton.setOnClickListener {
                val builder = AlertDialog.Builder(context)

                builder.setTitle(newsObject.getString("name"))
                builder.setMessage(newsObject.getString("text"))
                builder.setPositiveButton(translations.value["ok"]) { _: DialogInterface, _: Int -> }

                val alert = builder.create()

                alert.setCancelable(false)

                alert.show()
            }
        }
    }


    /**
     * Called from both the washer listener and the configuration listener, and only the later call
     * passes the guard. Example: the configuration arrives while washersCount is -1, so the call
     * is skipped; then the washer reply sets the count to 3 and the buttons update. Booking is
     * shown only when the count is above 0 and a prepaid or extended reservation is enabled.
     */
    fun checkLocationConfiguration() {
        if (washersCount > WASHERS_UNKNOWN && locationConfiguration != null) {

            val externalLockers = locationConfiguration?.hasExternalLockers ?: false
            val prepaidReservation = locationConfiguration?.hasBasicReservation ?: false
            val extendedReservation = locationConfiguration?.hasExtendedReservation ?: false

            MainApplication.instance.walletEnabled = locationConfiguration?.hasWashCoins ?: false

            if (washersCount > 0) {
                if (prepaidReservation || extendedReservation) {
                    view?.findViewById<View>(R.id.book_washer)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<View>(R.id.book_washer)?.visibility = View.GONE
                }
            } else {
                view?.findViewById<View>(R.id.book_washer)?.visibility = View.GONE
            }

            // Lockers are only ever shown here, never hidden.
            if (externalLockers) {
                view?.findViewById<View>(R.id.buy_locker)?.visibility = View.VISIBLE
            }

            // Replaces the listener from onViewCreated so the booking flow receives this
            // location's reservation flags.
            view?.findViewById<View>(R.id.book_washer)?.setOnClickListener {
                itemClickListener.onBookWasherClicked(prepaidReservation, extendedReservation)
            }

            // Hidden again, with the wallet block, when a resumed Home loads a location without washcoins.
            view?.findViewById<View>(R.id.buy_washcoins)?.visibility = if (MainApplication.instance.walletEnabled) View.VISIBLE else View.GONE
            (activity as? BaseDrawerActivity)?.updateToolbarWalletBlock()
        } else {
            logInfo(this, "checkLocationConfiguration() skip")
        }
    }

    /**
     * Both state fields are reset before the follow-up requests start, so a reply from the old
     * session cannot combine with one from the new session.
     */
    inner class PostNewSessionResponseListener : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestNewSession()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val responseJson = JSONObject(response)
            // Stores an empty string when the response has no sessionId.
            val sessionID = responseJson.optString("sessionId", "")

            mainApplication.sessionPreferences.sessionID = sessionID

            logInfo(this, "New session initiated. Session ID = $sessionID")

            washersCount = WASHERS_UNKNOWN
            locationConfiguration = null

            requestLocationConfiguration()
            requestWashers()
            // Deactivates only this request's own activation. The two follow-up requests are
            // balanced by their own listeners.
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            stateTracker.requestDeactivation()
        }
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {

        override fun onResponse(response: JSONArray) {
            if (context == null) return // Home is gone
            val locations = ResponseParser.parseLocations(response)

            logInfo(this, "LOCATIONS: $locations")

            // fall back to the first location when none matches the default; with none, nothing is loaded
            val location = getDefaultLocation(locations) ?: locations.firstOrNull()
                ?: return stateTracker.requestDeactivation()

            // The chosen location is written as both the current and the default location id.
            mainApplication.sessionPreferences.locationID = location.id
            mainApplication.sessionPreferences.defaultLocationID = location.id
            mainApplication.sessionPreferences.locationName = location.name

            // show only the selected location
            locationsAdapter.setItems(listOf(location))

            bindSpinner()

            // Every locations response starts a fresh session, so each resume re-runs the
            // configuration and machine requests.
            requestNewSession()
            // News is requested in parallel with the session and does not wait for it.
            requestLocationNews(location.id.toInt())
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            val errorMessage = ResponseParser.parseErrorMessage(error)

            // The toast is skipped when the fragment is detached, but the error is still logged
            // and the activation is released.
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            logError(this, "Failed to get locations: $errorMessage")
            stateTracker.requestDeactivation()
        }
    }

    inner class GetPendingOrdersResponseListener : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestBookings()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            val items = ResponseParser.parseOrderItems(response)

            if (items.isNotEmpty()) {
                showPendingOrders()
            }

            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            stateTracker.requestDeactivation()
        }
    }


    /**
     * The parsed configuration may arrive before or after the washer count.
     * checkLocationConfiguration sorts out the order.
     */
    inner class GetLocationConfigurationResponseListener : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            // Clears the old configuration before retrying so the guard waits for the new reply.
            locationConfiguration = null
            requestLocationConfiguration()
        }

        override fun onResponse(response: String) {
            logInfo(this, "GET location configuration response: $response")

            locationConfiguration = ResponseParser.parseLocationConfiguration(response)
            checkLocationConfiguration()
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            logInfo(this, "Get location configuration on error response")
            stateTracker.requestDeactivation()
        }
    }

    /**
     * A zero item count hides the button with viewId, except in the wgls21 flavor. Example: in
     * wgls21, a reply with 0 dryers leaves the dryer button visible.
     */
    inner class GetWashersResponseListener(private val viewId: Int,
                                           private val orderType: OrderType): AuthRequestResponseListener(mainApplication) {

        /**
         * Resets the count and re-issues all three machine requests, not just the one that
         * triggered the restart.
         */
        override fun onRestartRequest() {
            washersCount = WASHERS_UNKNOWN

            requestWashers()
        }

        override fun onResponse(response: String) {
            logInfo(this, "GET WASHERS: $response")


            val machinesCount = ResponseParser.parseOrderItems(response).size

            if (BuildConfig.FLAVOR != "wgls21" && machinesCount == 0) {
                view?.findViewById<View>(viewId)?.visibility = View.GONE
            }

            // Only the washer reply feeds washersCount. In the wcc flavor the addon button is
            // hidden whatever its count.
            if (orderType == OrderType.WASHER) {
                washersCount = machinesCount
                checkLocationConfiguration()
            } else if (BuildConfig.FLAVOR == "wcc" && orderType == OrderType.ADDON) {
                view?.findViewById<View>(viewId)?.visibility = View.GONE
            }

            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            logInfo(this, "Get washers on error response")
            stateTracker.requestDeactivation()
        }
    }


    /**
     * Sent without a stateTracker activation, and its listener never calls requestDeactivation.
     */
    private fun requestLocationNews(locationId: Int) {
        webService.getLocationNews(locationId, GetLocationNews(locationId))
    }


    inner class GetLocationNews(private val locationId: Int) : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestLocationNews(locationId)
        }

        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            logInfo(this, "GetLocationNews: error response")
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // A location without news hides the button a previous location's news showed.
            val news = ResponseParser.parseLocationNews(response)
            if (news != null) showLocationNews(news) else view?.findViewById<View>(R.id.button_location_news)?.visibility = View.GONE
        }
    }


    private companion object {

        /**
         * Set to -1 so it sits below every real count. The guard uses "greater than" for this
         * reason.
         */
        const val WASHERS_UNKNOWN = -1
    }
}
