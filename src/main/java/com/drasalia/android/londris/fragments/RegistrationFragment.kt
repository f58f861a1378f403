/*
 * Runs the sign-up screen. It fills a location spinner from the server and preselects the entry
 * nearest the device's last known position, then builds a User from the form and posts it once the
 * terms box is ticked. A successful post starts a chain of calls: log in with the same
 * credentials, save the tokens, then request the profile data and a token in parallel. A
 * successful profile response saves the default location and wallet balance and opens
 * HomeActivity. The entered email and password are the state shared across the chain. They are
 * written just before the post and read when its response arrives.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.TCLoggedOutActivity
import com.drasalia.android.londris.adapters.LocationSpinnerAdapter
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.PermissionGrantedListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.DeviceLocationManager
import com.drasalia.android.londris.util.LocationHelper
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import com.drasalia.android.londris.util.ToastHelper
import org.json.JSONArray

class RegistrationFragment : BaseFragment(), DeviceLocationManager.LocationChangeListener,
    AdapterView.OnItemSelectedListener, ResponseListener<String>, PermissionGrantedListener {

    /**
     * Lazy because requireContext() only works once the fragment is attached; the first use is in
     * onStart. The fragment registers itself as the listener, so location updates arrive in
     * onDeviceLocationChanged.
     */
    private val deviceLocationClient: DeviceLocationManager by lazy {
        DeviceLocationManager(requireContext(), this)
    }

    private val locationsAdapter: LocationSpinnerAdapter by lazy {
        LocationSpinnerAdapter(requireContext())
    }

    /**
     * Holds the submitted credentials from the click until the registration response, which logs
     * in with them. onResponse unwraps both with !!, so they must be set before postUser is
     * called.
     */
    private var _email: String? = null
    private var _password: String? = null

    /**
     * Recomputed on every bindSpinner call, so it reflects the locations and device position known
     * at that moment.
     */
    private var closestLocation: LaundryLocation? = null

    /**
     * The connect here pairs with the disconnect in onStop, so location updates only run while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        deviceLocationClient.connect()
    }

    override fun onStop() {
        super.onStop()
        deviceLocationClient.disconnect()
    }

    /**
     * Connects again once the permission arrives, so location tracking starts without waiting for
     * the next onStart.
     */
    override fun onLocationPermissionGranted() {
        deviceLocationClient.connect()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val spinner = view.findViewById<Spinner?>(R.id.spinner_select_location)
        // Locations are requested only when the layout contains the spinner. Without it, the
        // submitted locationID stays null.
        if (spinner != null) {
            webService.getLocations(GetLocationsResponseListener())
        }

        val firstNameInput = ValidatableInput(view.findViewById(R.id.input_first_name))
        val lastNameInput = ValidatableInput(view.findViewById(R.id.input_last_name))
        val emailInput = ValidatableInput(view.findViewById(R.id.input_email))
        val phoneInput = view.findViewById<EditText>(R.id.input_phone)
        val passwordInput = ValidatableInput(view.findViewById(R.id.input_password))
        val passwordRepeatInput = ValidatableInput(view.findViewById(R.id.input_password_repeat))
        val companyNameInput = ValidatableInput(view.findViewById(R.id.input_company_name))
        val companyCodeInput = ValidatableInput(view.findViewById(R.id.input_company_code))
        val addressInput = ValidatableInput(view.findViewById(R.id.input_address))
        val vatCodeInput = ValidatableInput(view.findViewById(R.id.input_vat_code))

        // The email variation is OR-ed with TYPE_CLASS_TEXT because a variation flag is only
        // meaningful together with its class.
        emailInput.inputField.inputType =
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwordRepeatInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)

        companyCodeInput.inputField.inputType = InputType.TYPE_CLASS_NUMBER

        // Hints come from the translations map by key, so their wording depends on the loaded
        // translations rather than string resources.
        firstNameInput.hint = translations.value.get("first_name")
        lastNameInput.hint = translations.value.get("last_name")
        emailInput.hint = translations.value.get("email")
        phoneInput.hint = translations.value.get("phone_number")
        passwordInput.hint = translations.value.get("password")
        passwordRepeatInput.hint = translations.value.get("repeat_password")
        companyNameInput.hint = translations.value.get("company_name")
        companyCodeInput.hint = translations.value.get("company_code")
        addressInput.hint = translations.value.get("address")
        vatCodeInput.hint = translations.value.get("vat_code")

        val companyCheckbox = view.findViewById<CheckBox>(R.id.checkbox_company)
        val pushCheckbox = view.findViewById<CheckBox>(R.id.checkbox_push_notifications)
        val newsletterCheckbox = view.findViewById<CheckBox>(R.id.checkbox_newsletter)
        val termsCheckbox = view.findViewById<CheckBox>(R.id.checkbox_terms)

        // Taken together, the flavor checks below hide the promotions section for washstation21,
        // jhc, lalaunderette21 and wcc. They hide the business-details section for those same four
        // flavors.
        if (
            BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "jhc"
        ) {
            view.findViewById<View>(R.id.f_registration_rl_subscribe_promotions).visibility =
                View.GONE
        }

        val promotionsCheckboxLayout = view.findViewById<View>(R.id.f_registration_rl_subscribe_promotions)
        if (BuildConfig.FLAVOR == "wcc") {
            promotionsCheckboxLayout.visibility = View.GONE
        }

        // In the washstation21 flavor, both the business-details and promotions sections are
        // hidden.
        if (
            BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "jhc" ||
            BuildConfig.FLAVOR == "lalaunderette21" || BuildConfig.FLAVOR == "wcc"
        ) {
            view.findViewById<View>(R.id.f_registration_rl_business_details).visibility = View.GONE
        }

        if (
            BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "jhc" ||
            BuildConfig.FLAVOR == "lalaunderette21" || BuildConfig.FLAVOR == "wcc"
        ) {
            view.findViewById<View>(R.id.f_registration_rl_subscribe_promotions).visibility =
                View.GONE
        }

        // Replaces the plain phone hint set above with a version wrapped in small-text markup.
        phoneInput.hint = Html.fromHtml("<small>${translations.value.get("phone_number")}</small>", Html.FROM_HTML_MODE_COMPACT)

        // The listener fires only when the box changes, so the container's starting visibility
        // comes from the layout.
        companyCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val detailsContainer = view.findViewById<View>(R.id.company_details_container)
            detailsContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        val termsText = view.findViewById<TextView>(R.id.text_agree_tc)
        termsText.text =
            Html.fromHtml("<u>" + translations.value.get("agree_tc") + "</u>", Html.FROM_HTML_MODE_LEGACY)
        termsText.setOnClickListener {
            // The null check on context means nothing is started once the fragment is detached.
            context?.let {
                val intent = Intent(it, TCLoggedOutActivity::class.java)
                it.startActivity(intent)
            }
        }

        val createAccountButton = view.findViewById<View>(R.id.button_create_account)
        // Every field is read at click time, so the values reflect whatever is on screen when the
        // button is pressed.
        createAccountButton.setOnClickListener {
            val email = emailInput.text
            val firstName = firstNameInput.text
            val lastName = lastNameInput.text
            val phone = phoneInput.text.toString()
            val password = passwordInput.text
            val passwordRepeat = passwordRepeatInput.text
            val companyName = companyNameInput.text
            val companyCode = companyCodeInput.text
            val vatCode = vatCodeInput.text
            val companyAddress = addressInput.text
            val isCompany = companyCheckbox.isChecked
            val isNewsletter = newsletterCheckbox.isChecked
            val isTerms = termsCheckbox.isChecked
            val isPush = pushCheckbox.isChecked

            var locationID: Long? = null
            // The id stays null when there is no spinner or no items yet. For example, an empty
            // spinner reports position -1, getOrNull(-1) gives null, and so locationID remains
            // null.
            spinner?.let {
                val position = it.selectedItemPosition
                val locationItem = locationsAdapter.items.getOrNull(position) // none before the locations arrive
                locationID = locationItem?.id
            }
            // The terms checkbox is the only gate in this handler. All other values go into the
            // User exactly as typed.
            if (isTerms) {
                val user = User(
                    email,
                    firstName,
                    lastName,
                    phone,
                    password,
                    passwordRepeat,
                    isCompany,
                    companyName,
                    companyCode,
                    companyAddress,
                    vatCode,
                    isNewsletter,
                    isPush,
                    locationID
                )
                // The credentials are stored before the request goes out because the response
                // handler needs them for the follow-up login.
                _email = email
                _password = password
                // The fragment itself receives the result, through onResponse and onErrorResponse
                // below.
                webService.postUser(user, this)
            } else {
                context?.let {
                    ToastHelper.show(it, translations.value.get("error_agree_tc"))
                }
            }
        }
    }

    /**
     * Handles a reply the transport delivered. The body is checked for success before logging in;
     * a failed check shows a fixed message instead of the server's own text.
     */
    override fun onResponse(response: String) {
        if (ResponseParser.parseSuccess(response)) {
            webService.login(_email!!, _password!!, LoginResponseListener())
        } else {
            context?.let {
                ToastHelper.show(it, "Registration error.")
            }
        }
    }

    /**
     * Handles transport or HTTP failures of the registration post. The parsed message is shown as
     * a long toast and also logged.
     */
    override fun onErrorResponse(error: VolleyError) {
        val message = ResponseParser.parseErrorMessage(error)
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
        logError(this, message)
    }

    /**
     * Called from both the locations response and device location changes. Whichever of the two
     * comes second sees both the list and the position. It returns early when the view has already
     * been destroyed.
     */
    fun bindSpinner() {
        val view = this.view ?: return
        val spinner = view.findViewById<Spinner>(R.id.spinner_select_location)
        spinner.adapter = locationsAdapter
        selectClosestLocation(spinner)
        spinner.onItemSelectedListener = this
    }

    /**
     * Selection and the spinner background change only when a closest location is found. Otherwise
     * the spinner keeps its current selection and look.
     */
    private fun selectClosestLocation(spinner: Spinner) {
        closestLocation = findClosestLocation()
        logInfo(this, "selectClosestLocation closestLocation = $closestLocation")
        closestLocation?.let {
            logInfo(this, "selectClosestLocation setSelection position = ${locationsAdapter.getPositionById(it.id)}")
            spinner.setSelection(locationsAdapter.getPositionById(it.id))
            spinner.setBackgroundResource(R.drawable.spinner_location)
        }
    }

    /**
     * A result needs both a last known device location and a non-empty list. For example, if the
     * locations arrive before any fix, this returns null, and a later location change calls
     * bindSpinner again.
     */
    private fun findClosestLocation(): LaundryLocation? {
        val deviceLocation = deviceLocationClient.getLastLocation()
        val locations = locationsAdapter.getItems()
        logInfo(this, "Device location: $deviceLocation")
        if (deviceLocation != null && locations.isNotEmpty()) {
            return LocationHelper.findClosestLaundryLocation(deviceLocation, locations)
        }
        return null
    }

    /**
     * Clears the stored session location id whenever the device moves. The spinner is rebound only
     * if locations are already loaded; otherwise the pending locations response binds it.
     */
    override fun onDeviceLocationChanged() {
        mainApplication.sessionPreferences.setLocationID(null)
        logInfo(this, "device location changed")
        if (!locationsAdapter.isEmpty) {
            bindSpinner()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        throw UnsupportedOperationException("not implemented")
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {

        override fun onResponse(response: JSONArray) {
            // The callback can arrive after the fragment has been detached, and this guard stops
            // the adapter and view from being touched then.
            if (context == null) return // the screen is gone
            locationsAdapter.setItems(ResponseParser.parseLocations(response))
            bindSpinner()
        }

        override fun onErrorResponse(error: VolleyError) {
            val message = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
            logError(this, "GET locations response error: $message")
        }
    }

    inner class LoginResponseListener : ResponseListener<String> {
        override fun onResponse(response: String) {
            // Both tokens are saved before the profile and token requests are issued. Those two
            // requests are started together, and neither waits for the other.
            mainApplication.sessionPreferences.let { preferences ->
                val accessToken = ResponseParser.parseToken(response, "access_token")
                val refreshToken = ResponseParser.parseToken(response, "refresh_token")
                preferences.setAccessToken(accessToken)
                preferences.setRefreshToken(refreshToken)
            }
            webService.getProfileData(ProfileDataResponseListener())
            webService.token(TokenResponseListener())
        }

        override fun onErrorResponse(error: VolleyError) {
            val errorMessage = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            // On a login failure the user is not taken to HomeActivity; a toast is shown and the
            // tracker is asked to deactivate.
            stateTracker.requestDeactivation()
        }
    }

    inner class TokenResponseListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            logInfo(this, response)
        }

        override fun onErrorResponse(error: VolleyError) {
            val errorCode = ResponseParser.parseErrorCode(error)
            logInfo(this, "$errorCode")
            // The parsed error code doubles as the translation key for the message shown.
            val errorMessage = translations.value.get(errorCode)
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            stateTracker.requestDeactivation()
        }
    }

    inner class ProfileDataResponseListener : AuthRequestResponseListener(mainApplication) {
        /**
         * When the base listener asks for a restart, the profile request is sent again with a new
         * listener instance.
         */
        override fun onRestartRequest() {
            webService.getProfileData(ProfileDataResponseListener())
        }

        override fun onResponse(response: String) {
            logInfo(this, response)
            val user = ResponseParser.parseUser(response)
            // This runs only after a successful profile fetch. It saves the profile's default
            // location and wallet balance, pops this screen off the back stack and opens
            // HomeActivity.
            val defaultLocID = user.locationId
            mainApplication.userPreferences.setDefaultLocationId(defaultLocID)
            mainApplication.userPreferences.setWalletBalance(user.walletBalance)
            stateTracker.requestDeactivation()
            fragmentManager?.popBackStack()
            context?.let {
                val intent = Intent(it, HomeActivity::class.java)
                it.startActivity(intent)
            }
        }
    }
}
