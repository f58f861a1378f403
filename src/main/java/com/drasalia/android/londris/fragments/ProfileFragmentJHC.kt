/*
 * Loads the signed-in user's profile from the web service, fills an edit form with it, and posts
 * edits back. On attach it raises the busy state and sends two separate requests, one for the
 * profile and one for locations. Each of these responses calls bindSpinner, so whichever arrives
 * last sets the spinner's selection. The profile response saves its location id in user
 * preferences, which is where bindSpinner reads it. Submitting raises the busy state again, and it
 * is lowered once the profile has been reloaded or the post fails.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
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

class ProfileFragmentJHC : BaseFragment() {

    /**
     * Built on first use, which comes after attach; requireContext throws if the fragment is
     * detached at that moment.
     */
    private val locationsAdapter by lazy { LocationSpinnerAdapter(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_profile, parent, false)

    /**
     * The requests start here, before onCreateView, so a response that arrives while the view is
     * still null is dropped by the early returns in bindView and bindSpinner.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        stateTracker.requestActivation()
        requestProfileInformation()
        webService.getLocations(GetLocationsResponseListener())
    }

    private fun bindView(user: User) {
        // If the view has not been created yet, or has already been destroyed, nothing is bound.
        val view = view ?: return
        val firstNameInput = ValidatableInput(view.findViewById(R.id.input_first_name))
        val lastNameInput = ValidatableInput(view.findViewById(R.id.input_last_name))
        val emailInput = ValidatableInput(view.findViewById(R.id.input_email))
        val phoneInput: EditText = view.findViewById(R.id.input_phone)
        val spinnerView: Spinner = view.findViewById(R.id.spinner_select_location)
        val passwordInput = ValidatableInput(view.findViewById(R.id.input_password))
        val repeatPasswordInput = ValidatableInput(view.findViewById(R.id.input_password_repeat))
        val newsletterCheckbox: CheckBox = view.findViewById(R.id.checkbox_newsletter)

        // In the jhc and washstation21 flavors, the business-details and promotions sections are
        // removed from the layout.
        if (BuildConfig.FLAVOR == "jhc" || BuildConfig.FLAVOR == "washstation21") {
            view.findViewById<View>(R.id.f_profile_rl_business_details).visibility = View.GONE
            view.findViewById<View>(R.id.f_profile_rl_subscribe_promotions).visibility = View.GONE
        }

        firstNameInput.hint = translations.value.get("first_name")
        lastNameInput.hint = translations.value.get("last_name")
        emailInput.hint = translations.value.get("email")
        // The phone hint is wrapped in a small tag, so it is drawn smaller than the other hints.
        phoneInput.hint = Html.fromHtml("<small>${translations.value.get("phone_number")}</small>", Html.FROM_HTML_MODE_COMPACT)
        passwordInput.hint = translations.value.get("password")
        repeatPasswordInput.hint = translations.value.get("repeat_password")

        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
        repeatPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // The input values are read when the button is clicked, not when the view is bound, so
        // later edits are included; each call to bindView replaces this listener.
        view.findViewById<View>(R.id.button_submit).setOnClickListener {
            // If the two passwords differ, a toast is shown and no request is sent.
            if (passwordInput.text != repeatPasswordInput.text) {
                context?.let { context ->
                    ToastHelper.show(
                        context,
                        translations.value.get("error_passwords_must_match")
                    )
                }
                return@setOnClickListener
            }

            // The false and empty-string arguments are fixed values. The location id is null when
            // the spinner position has no item, for example position -1 on an empty adapter.
            val userToSend = User(
                emailInput.text,
                firstNameInput.text,
                lastNameInput.text,
                phoneInput.text.toString(),
                passwordInput.text,
                repeatPasswordInput.text,
                false,
                "",
                "",
                "",
                "",
                newsletterCheckbox.isChecked,
                false,
                locationsAdapter.items.getOrNull(spinnerView.selectedItemPosition)?.id
            )
            // The busy state and the follow-up reload are handled by submitProfileInformation and
            // PostProfileListener.
            submitProfileInformation(userToSend)
        }

        // These run on every profile reload, so anything the user typed is replaced by the
        // server's values.
        firstNameInput.text = user.firstName
        lastNameInput.text = user.lastName
        emailInput.text = user.email
        phoneInput.setText(user.phone)
        newsletterCheckbox.isChecked = user.newsletter

        view.findViewById<View>(R.id.button_delete_account).setOnClickListener {
            deleteAccount(user)
        }
    }

    fun bindSpinner() {
        val view = view ?: return
        val spinnerView: Spinner = view.findViewById(R.id.spinner_select_location)
        spinnerView.adapter = locationsAdapter

        // This preference is written by GetProfileListener; when it is null, no selection is made
        // and the spinner background stays as it is.
        val defaultLocationId = mainApplication.userPreferences.getDefaultLocationId()

        if (defaultLocationId != null) {
            // The lookup uses the adapter's current items, which is why bindSpinner runs again
            // after locations load.
            val defaultLocationPosition = locationsAdapter.getPositionById(defaultLocationId)
            spinnerView.setSelection(defaultLocationPosition)
            spinnerView.setBackgroundResource(R.drawable.spinner_default)
        }
    }

    private fun submitProfileInformation(user: User) {
        // This busy state is lowered by the reload that GetProfileListener handles, or by the
        // failure branch in PostProfileListener.
        stateTracker.requestActivation()
        val listener = PostProfileListener(mainApplication)
        webService.postProfileData(user, listener)
    }

    private fun requestProfileInformation() {
        val listener = GetProfileListener(mainApplication)
        webService.getProfileData(listener)
    }

    // Intentionally does nothing
    private fun deleteAccount(user: User) {}

    inner class PostProfileListener(mainApplication: MainApplication) :
        AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            // Clicking the button again repeats the password check and rebuilds the user from the
            // form as it is now.
            view?.findViewById<View>(R.id.button_submit)?.performClick()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // On success, a toast is shown and the profile is reloaded, and that reload lowers the
            // busy state. On failure, the busy state is lowered here because no reload follows.
            if (ResponseParser.parseSuccess(response)) {
                context?.let { context ->
                    ToastHelper.show(
                        context,
                        translations.value.get("fragment_profile_successfully_updated")
                    )
                }
                requestProfileInformation()
            } else {
                context?.let { context ->
                    ToastHelper.show(context, translations.value.get("error_update_profile"))
                }
                stateTracker.requestDeactivation()
            }
        }

        /**
         * The reload brings the form back in line with the server and ends the busy state raised
         * by the submit.
         */
        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            requestProfileInformation()
        }
    }

    inner class GetProfileListener(mainApplication: MainApplication) :
        AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestProfileInformation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // The user is bound before its location id is stored, so bindView runs before
            // bindSpinner.
            bindView(ResponseParser.parseUser(response))

            val defaultLocationId = ResponseParser.parseUser(response).locationId
            // bindSpinner reads this preference each time it runs, so it runs again here for
            // locations that arrived before the profile.
            mainApplication.userPreferences.setDefaultLocationId(defaultLocationId)
            bindSpinner()

            // This lowers the busy state raised in onAttach or in submitProfileInformation.
            stateTracker.requestDeactivation()
        }
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {
        override fun onResponse(response: JSONArray) {
            if (context == null) return // the screen is gone
            // New items replace the adapter's list, and then the saved default location is
            // selected again.
            locationsAdapter.setItems(ResponseParser.parseLocations(response))
            bindSpinner()
        }

        override fun onErrorResponse(error: VolleyError?) {
            // The error is shown as a toast only while the fragment is attached, and it is logged
            // in every case; the spinner keeps whatever items it already had.
            val message = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
            logError(this, "GET locations response error: $message")

        }
    }

}
