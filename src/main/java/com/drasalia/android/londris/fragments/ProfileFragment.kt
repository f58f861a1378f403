/*
 * Shows and edits the signed-in user's profile. Attaching the fragment fetches the profile, the
 * parsed User fills the form, and submit posts a new User built from the form fields. After a
 * profile arrives, flavors other than londris, laundromat and washin also fetch locations to fill
 * the location spinner and preselect the user's location. stateTracker activation is requested
 * before each network round and deactivation when its reply is handled; a successful or
 * error-ended post finishes by refetching the profile, whose reply does the deactivation. Deleting
 * the account asks for confirmation, then logs out and opens LoginActivity.
 */
package com.drasalia.android.londris.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.LoginActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LocationSpinnerAdapter
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.logError
import org.json.JSONArray

class ProfileFragment : BaseFragment() {

    /**
     * Last profile parsed from the server; set only in GetProfileListener, which reads it with !!
     * right after assigning it.
     */
    private var user : User? = null
    /**
     * Location id from the latest profile, kept so bindSpinner can preselect it once the locations
     * reply arrives, which always comes after the profile reply.
     */
    private var defaultLocationId: Long? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This activation pairs with the requestDeactivation in GetProfileListener.onResponse; if
        // the reply lands before the view exists, bindView returns early but deactivation still
        // happens.
        stateTracker.requestActivation()
        requestProfileInformation()
    }

    /**
     * Lazy because requireContext throws before attach; it is first touched in
     * GetLocationsResponseListener after its context check.
     */
    private val locationsAdapter by lazy { LocationSpinnerAdapter(requireContext()) }

    /**
     * Runs on every profile reply, so views are looked up again and click listeners replaced each
     * time; does nothing if there is no view.
     */
    private fun bindView(user : User) {
        val view = view ?: return
        val inputFirstName = ValidatableInput(view.findViewById(R.id.input_first_name))
        val inputLastName = ValidatableInput(view.findViewById(R.id.input_last_name))
        val inputEmail = ValidatableInput(view.findViewById(R.id.input_email))
        val inputPhone = view.findViewById<EditText>(R.id.input_phone)
        val inputIsCompany = view.findViewById<CheckBox>(R.id.checkbox_company)
        val inputCompanyName = ValidatableInput(view.findViewById(R.id.input_company_name))
        val inputCompanyCode = ValidatableInput(view.findViewById(R.id.input_company_code))
        val inputAddress = ValidatableInput(view.findViewById(R.id.input_address))
        val inputVatCode = ValidatableInput(view.findViewById(R.id.input_vat_code))
        val inputPassword = ValidatableInput(view.findViewById(R.id.input_password))
        val inputPasswordRepeat = ValidatableInput(view.findViewById(R.id.input_password_repeat))
        val inputNewsletter = view.findViewById<CheckBox>(R.id.checkbox_newsletter)
        val inputNotifications = view.findViewById<CheckBox>(R.id.checkbox_push_notifications)
        // Stays null for the londris, laundromat and washin flavors, so the submitted User then
        // carries a null location id.
        var inputLocation : Spinner? = null
        
        // Example: with flavor "jhc" both sections are hidden, and because "jhc" is not one of the
        // three flavors tested next, the location spinner is still read.
        if (BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "jhc") {
            view.findViewById<View>(R.id.f_profile_rl_business_details).visibility = View.GONE
            view.findViewById<View>(R.id.f_profile_rl_subscribe_promotions).visibility = View.GONE
        }

        if (BuildConfig.FLAVOR != "londris" && BuildConfig.FLAVOR != "laundromat" && BuildConfig.FLAVOR != "washin") {
            inputLocation = view.findViewById(R.id.spinner_select_location)
        }
        
        inputEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        inputPhone.inputType = InputType.TYPE_CLASS_PHONE
        inputCompanyCode.setInputType(InputType.TYPE_CLASS_NUMBER)
        inputAddress.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
        inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
        inputPasswordRepeat.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)

        inputFirstName.setHint(translations.value.get("first_name"))
        inputLastName.setHint(translations.value.get("last_name"))
        inputEmail.setHint(translations.value.get("email"))
        inputPhone.hint = Html.fromHtml("<small>" + translations.value.get("phone_number") + "</small>", Html.FROM_HTML_MODE_COMPACT)
        inputPassword.setHint(translations.value.get("password"))
        inputPasswordRepeat.setHint(translations.value.get("repeat_password"))
        inputCompanyName.setHint(translations.value.get("company_name"))
        inputCompanyCode.setHint(translations.value.get("company_code"))
        inputAddress.setHint(translations.value.get("address"))
        inputVatCode.setHint(translations.value.get("vat_code"))
        
        // Set before the setChecked calls below so that loading a company profile shows the
        // company details container; CheckBox only notifies when its checked state actually
        // changes.
        inputIsCompany.setOnCheckedChangeListener { _, isChecked -> view.findViewById<View>(R.id.company_details_container).visibility = if (isChecked) View.VISIBLE else View.GONE }
        
        if (BuildConfig.FLAVOR == "sq") {
            view.findViewById<View>(R.id.button_submit).background.setColorFilter(resources.getColor(R.color.buttons), PorterDuff.Mode.MULTIPLY)
        }
        
        // PostProfileListener.onRestartRequest performs this click again, so a retry re-reads the
        // form and re-runs the password check.
        view.findViewById<View>(R.id.button_submit).setOnClickListener {
            // Plain string comparison; two empty fields count as matching, so the form submits
            // with both password fields empty.
            if (inputPassword.getText() != inputPasswordRepeat.getText()) {
                context?.let { ToastHelper.show(it, translations.value.get("error_passwords_must_match")) }
            }
            else {
                // Email comes from the loaded profile, not from inputEmail; the location id is
                // whatever the spinner reports for its selected row, or null when no spinner was
                // read.
                val updatedUser = User(
                    user.email,
                    inputFirstName.getText(),
                    inputLastName.getText(),
                    inputPhone.text.toString(),
                    inputPassword.getText(),
                    inputPasswordRepeat.getText(),
                    inputIsCompany.isChecked,
                    inputCompanyName.getText(),
                    inputCompanyCode.getText(),
                    inputAddress.getText(),
                    inputVatCode.getText(),
                    inputNewsletter.isChecked,
                    inputNotifications.isChecked,
                    inputLocation?.selectedItemId
                )
                submitProfileInformation(updatedUser)
            }
        }
        
        // Password fields are not refilled; only profile data is written back into the form.
        inputFirstName.setText(user.firstName)
        inputLastName.setText(user.lastName)
        inputEmail.setText(user.email)
        inputPhone.setText(user.phone)
        inputCompanyName.setText(user.companyName)
        inputCompanyCode.setText(user.companyCode)
        inputAddress.setText(user.address)
        inputVatCode.setText(user.vat)
        inputIsCompany.setChecked(user.isCompany)
        inputNewsletter.setChecked(user.newsletter)
        inputNotifications.setChecked(user.notifications)

        view.findViewById<View>(R.id.button_delete_account).setOnClickListener {
            deleteAccount(user)
        }
    }

    /**
     * Called after the locations reply; the spinner lookup can yield null in layouts without it,
     * hence the ?. calls.
     */
    fun bindSpinner() {
        val view = view ?: return
        val locationsDropdown = view.findViewById<Spinner>(R.id.spinner_select_location)

        locationsDropdown?.adapter = locationsAdapter

        if (defaultLocationId != null) {
            locationsDropdown?.setSelection(locationsAdapter.getPositionById(defaultLocationId!!))
        }
    }
    
    /**
     * Not cancelable, so the dialog closes only through its buttons; yes starts deletion, no just
     * dismisses.
     */
    private fun deleteAccount(user: User){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(translations.value.get("confirm_delete_account"))
            .setCancelable(false)
            .setPositiveButton(translations.value.get("yes")) { _, _ -> deleteAccountAction() }
            .setNegativeButton(translations.value.get("no")) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }
    
    private fun deleteAccountAction(){
        webService.deleteProfile(DeleteProfileListener())
    }
    
    private fun submitProfileInformation(user: User) {
        // Pairs with the deactivation in PostProfileListener's failure branch, or in
        // GetProfileListener after the refetch.
        stateTracker.requestActivation()
        webService.postProfileData(user, PostProfileListener(mainApplication))
    }

    private fun requestProfileInformation() {
        webService.getProfileData(GetProfileListener(mainApplication))
    }

    /**
     * When the base listener calls onRestartRequest, the profile fetch is simply issued again.
     */
    inner class GetProfileListener(mainApplication: MainApplication) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestProfileInformation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // user here and below resolves to the fragment's property, not a listener field.
            this@ProfileFragment.user = ResponseParser.parseUser(response)

            bindView(user!!)

            defaultLocationId = user!!.locationId

            stateTracker.requestDeactivation()

            // Location and wallet balance are copied into application preferences on each fetch,
            // including the refetch after a save.
            mainApplication.userPreferences.defaultLocationId = user!!.locationId
            mainApplication.sessionPreferences.defaultLocationID = user!!.locationId
            mainApplication.userPreferences.walletBalance = user!!.walletBalance

            // Same flavor test as in bindView, so locations are fetched only where the spinner is
            // read; this new activation starts after the profile's own deactivation.
            if (BuildConfig.FLAVOR != "londris" && BuildConfig.FLAVOR != "laundromat" && BuildConfig.FLAVOR != "washin") {
                stateTracker.requestActivation()
                webService.getLocations(GetLocationsResponseListener())
            }
        }
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {
        override fun onResponse(response: JSONArray) {
            if (context == null) return // the screen is gone
            // Parsed locations replace the adapter items, then bindSpinner attaches the adapter
            // and applies defaultLocationId.
            locationsAdapter.items = ResponseParser.parseLocations(response)
            bindSpinner()
            stateTracker.requestDeactivation()
        }

        /**
         * Shows and logs the parsed error text, still requesting deactivation so the earlier
         * activation is matched.
         */
        override fun onErrorResponse(error: VolleyError?) {
            val errorText = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, errorText, Toast.LENGTH_SHORT).show() }
            logError(this, "GET locations response error: $errorText")
            stateTracker.requestDeactivation()
        }
    }

    /**
     * A restart repeats the delete call without showing the confirmation again.
     */
    inner class DeleteProfileListener : AuthRequestResponseListener(this@ProfileFragment.mainApplication){
        override fun onRestartRequest() {
            deleteAccountAction()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // The session is logged out before LoginActivity starts, and finishing the host
            // activity leaves the login screen in its place.
            mainApplication.sessionPreferences.logout()
            activity?.let{
                it.startActivity(Intent(it, LoginActivity::class.java))
            }
            activity?.finish()
        }
    }

    /**
     * A restart clicks submit again instead of resending the stored User, so the current form
     * contents are posted; nothing happens once the view is gone.
     */
    inner class PostProfileListener(mainApplication: MainApplication) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            view?.let {
                it.findViewById<View>(R.id.button_submit)?.performClick()
            }
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // On success the profile is refetched so the form shows server values, and that
            // fetch's reply ends the activation.
            if (ResponseParser.parseSuccess(response)) {
                context?.let {
                    ToastHelper.show(
                        it,
                        translations.value.get("fragment_profile_successfully_updated")
                    )
                }
                requestProfileInformation()
            } else {
                context?.let { ToastHelper.show(it, translations.value.get("error_update_profile")) }
                stateTracker.requestDeactivation()
            }
        }

        /**
         * After the base error handling, the refetch resets the form to the server state and its
         * reply requests the deactivation.
         */
        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            requestProfileInformation()
        }
    }

}
