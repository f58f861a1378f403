/*
 * Shows the user's cart at checkout, lets them apply a discount code, remove items and optionally
 * ask for a company invoice, then confirms the cart and starts payment. When the fragment is
 * attached it fires three requests (cart, profile, stored card), and their inner listeners bind
 * each result into the view. Each request method calls stateTracker.requestActivation, and its
 * listener's response usually calls requestDeactivation. A payment runs button → optional
 * requestInvoice → confirmCart → PostConfirmCartResponseListener → getPaymentTypes → initPayzee →
 * InitPayzeeResponseListener, which opens the machine start, coin package, web payment or error
 * screen. paymentType is the only mutable field the steps share: GetPaymentTypesResponseListener
 * writes it and initPayzee reads it.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.PayzeeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.SelectCoinPackageActivity
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.adapters.CartItemsAdapter
import com.drasalia.android.londris.custom_views.CheckoutPriceItem
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.parsers.CartResponseParser
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.views.Button
import java.math.BigDecimal

class CheckoutFragment : BaseFragment(), CartItemsAdapter.RemoveClickListener {

    /**
     * Built on first access, which happens in onViewCreated, so requireContext() already has an
     * attached context. The fragment passes itself as the remove listener, so the adapter's remove
     * taps reach onRemove.
     */
    private val itemsAdapter by lazy { CartItemsAdapter(requireContext(), this) }
    /**
     * Stays null until GetPaymentTypesResponseListener sets it. In the single-type branch it is
     * sent to initPayzee as null on the first pass.
     */
    private var paymentType: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val itemsView = view.findViewById<RecyclerView>(R.id.cart_items)
        itemsView.setHasFixedSize(true)
        itemsView.layoutManager = LinearLayoutManager(context)
        itemsView.adapter = itemsAdapter
    }

    /**
     * The requests start here, before onCreateView has run. bindView, bindCompanyData and
     * bindPaymentDataCheckbox each return early while view is null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        requestCart()
        requestProfileInformation()
        getHasStoredCards()
    }

    /**
     * Runs on every cart response, including the re-fetch after a discount or removal. So the
     * click listeners are set again each time and capture the newest cart, and the adapter
     * receives the newest items.
     */
    private fun bindView(cart: Cart) {
        val view = view ?: return
        // The payment type picker is hidden on each rebind. Only GetPaymentTypesResponseListener
        // shows it again, and only when there are several types.
        view.findViewById<LinearLayout>(R.id.f_checkout_ll_payment_types).isVisible = false
        val locationName = view.findViewById<TextView>(R.id.location_name)
        locationName.text = mainApplication.sessionPreferences.locationName
        val currencySymbol = getString(R.string.currency_symbol)

        // Price summary section
        val priceDiscount = CheckoutPriceItem(view.findViewById(R.id.discount))
        priceDiscount.setName(translations.value.get("discount"))
        priceDiscount.setPrice(cart.discount.toString())

        val priceVat = CheckoutPriceItem(view.findViewById(R.id.vat))
        priceVat.setName(translations.value.get("vat"))
        priceVat.setPrice(cart.vat.toString())

        val priceTotal = CheckoutPriceItem(view.findViewById(R.id.total))
        priceTotal.setName(translations.value.get("total_price_with_vat"))
        priceTotal.setPrice(cart.price.toString())

        formatCurrencySymbol(view, cart, currencySymbol)

        formatPaymentButton(view, cart, currencySymbol)

        // hide company invoices for the washstation21 flavor
        if (BuildConfig.FLAVOR == "washstation21") {
            view.findViewById<View>(R.id.f_checkout_rl_company_invoice).isVisible = false
        }
        // Company invoice section
        val checkboxInvoice = view.findViewById<CheckBox>(R.id.checkbox_invoice)
        checkboxInvoice.setOnCheckedChangeListener { _, checked ->
            view.findViewById<View>(R.id.company_details_container).isVisible = checked
        }
        // Reads the balance stored in userPreferences, which GetProfileListener overwrites when
        // the profile response arrives. Example: balance "4.50" and price 5.00 shows the
        // not-enough text and the top-up button. A balance of "5.00" counts as enough, because the
        // test is strictly less-than.
        if (BuildConfig.FLAVOR == "wgls21" || MainApplication.instance.walletEnabled) {
            val walletBalance = mainApplication.userPreferences.walletBalance
            val llMakePaymentEnough = view.findViewById<LinearLayout>(R.id.ll_make_payment_enough)
            val tvMakePaymentNotEnough = view.findViewById<TextView>(R.id.tv_make_payment_not_enough)

            if (BigDecimal(walletBalance) < cart.price.value) {
                llMakePaymentEnough.visibility = View.GONE
                tvMakePaymentNotEnough.visibility = View.VISIBLE
                view.findViewById<View>(R.id.button_top_up).visibility = View.VISIBLE
                view.findViewById<View>(R.id.button_make_payment).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.tv_wallet_balance).setText(walletBalance)
                llMakePaymentEnough.visibility = View.VISIBLE
                tvMakePaymentNotEnough.visibility = View.GONE
                view.findViewById<View>(R.id.button_top_up).visibility = View.GONE
                view.findViewById<View>(R.id.button_make_payment).visibility = View.VISIBLE
            }
        }
        // Button actions
        view.findViewById<View>(R.id.button_top_up).setOnClickListener {
            // With the invoice box ticked, the cart is confirmed for a top-up once the invoice
            // request succeeds.
            if (checkboxInvoice.isChecked) {
                requestInvoice(cart, getCompanyData(), true)
            } else {
                confirmCart(cart, true)
            }
        }

        // Same branching as the top-up button, but needTopUp stays false, so a successful confirm
        // goes on to payment types instead of the coin package screen.
        view.findViewById<View>(R.id.button_make_payment).setOnClickListener {
            if (checkboxInvoice.isChecked) {
                requestInvoice(cart, getCompanyData())
            } else {
                confirmCart(cart)
            }
        }
        // The code is sent as typed. On success ApplyDiscountResponseListener re-fetches the cart,
        // so the new totals come from the server.
        view.findViewById<View>(R.id.button_calculate).setOnClickListener {
            applyDiscount(view.findViewById<EditText>(R.id.input_discount).text.toString())
        }

        itemsAdapter.setItems(cart.items)
    }

    /**
     * In wallet mode (wallet enabled or the wgls21 flavor) the price is shown bare, with the star
     * icon in place of the currency. Otherwise the price text is followed by a space and the
     * currency_symbol string.
     */
    private fun formatPaymentButton(view: View, cart: Cart, currencySymbol: String) {
        val btnPaymentAmount = view.findViewById<TextView>(R.id.make_payment_amount)
        if (MainApplication.instance.walletEnabled || BuildConfig.FLAVOR == "wgls21") {
            val icon = view.findViewById<ImageView>(R.id.iv_make_payment_star)
            btnPaymentAmount.text = "${cart.price}"
            icon.isVisible = true
        } else {
            btnPaymentAmount.text = "${cart.price} $currencySymbol"
        }
    }

    /**
     * Uses the same wallet-mode test and layout as formatPaymentButton, but for the location total
     * at the top of the screen.
     */
    private fun formatCurrencySymbol(view: View, cart: Cart, currencySymbol: String) {
        val priceText = view.findViewById<TextView>(R.id.location_total_price)
        if (MainApplication.instance.walletEnabled || BuildConfig.FLAVOR == "wgls21") {
            val icon: ImageView = view.findViewById(R.id.iv_location_total_price)
            priceText.text = "${cart.price}"
            icon.isVisible = true
        } else {
            priceText.text = "${cart.price} $currencySymbol"
        }
    }

    /**
     * Returns a CompanyData of empty strings when there is no view. Otherwise it reads the four
     * inputs as they currently stand, so whatever the user has typed wins over the profile
     * prefill.
     */
    private fun getCompanyData(): CompanyData {
        val view = view ?: return CompanyData()
        val inputCompanyName = ValidatableInput(view.findViewById(R.id.input_company_name))
        val inputCode = ValidatableInput(view.findViewById(R.id.input_company_code))
        val inputAddress = ValidatableInput(view.findViewById(R.id.input_address))
        val inputVatCode = ValidatableInput(view.findViewById(R.id.input_vat_code))

        return CompanyData(
            name = inputCompanyName.text,
            code = inputCode.text,
            address = inputAddress.text,
            vat = inputVatCode.text
        )
    }

    /**
     * Prefills the invoice inputs from the profile. If the profile arrives after the user has
     * started typing, these values overwrite the inputs.
     */
    private fun bindCompanyData(user: User) {
        val view = view ?: return
        val inputCompanyName = ValidatableInput(view.findViewById(R.id.input_company_name))
        val inputCode = ValidatableInput(view.findViewById(R.id.input_company_code))
        val inputAddress = ValidatableInput(view.findViewById(R.id.input_address))
        val inputVatCode = ValidatableInput(view.findViewById(R.id.input_vat_code))

        inputCompanyName.text = user.companyName
        inputCode.text = user.companyCode
        inputAddress.text = user.address
        inputVatCode.text = user.vat
    }

    /**
     * Chooses between three states. Wallet mode and the listed flavors hide both card options. A
     * stored card shows the "use card" box, already ticked. No stored card shows the "save card"
     * box. initPayzee later reads these visibilities to decide its flags.
     */
    private fun bindPaymentDataCheckbox(hasSavedData: Boolean) {
        val view = view ?: return
        val useCardContainer: View = view.findViewById(R.id.container_checkbox_use_card)
        val saveCardContainer: View = view.findViewById(R.id.container_checkbox_save_card)

        if (MainApplication.instance.walletEnabled || BuildConfig.FLAVOR == "sq" || BuildConfig.FLAVOR == "wgls21" || BuildConfig.FLAVOR == "duwo" || BuildConfig.FLAVOR == "washstation21") {
            useCardContainer.isVisible = false
            saveCardContainer.isVisible = false
        } else if (hasSavedData) {
            useCardContainer.isVisible = true
            saveCardContainer.isVisible = false

            val useCardCheckbox = view.findViewById<CheckBox>(R.id.checkbox_use_card)
            useCardCheckbox.isChecked = true
        } else {
            useCardContainer.isVisible = false
            saveCardContainer.isVisible = true
        }
    }

    private fun requestCart() {
        stateTracker.requestActivation()
        webService.getCart(GetCartResponseListener())
    }

    private fun applyDiscount(discountCode: String) {
        stateTracker.requestActivation()
        val listener = ApplyDiscountResponseListener(discountCode)
        webService.applyDiscount(discountCode, listener)
    }

    /**
     * Called by the adapter and again by RemoveItemResponseListener when it restarts.
     */
    override fun onRemove(type: CartItemType, itemId: Long) {
        stateTracker.requestActivation()
        val listener = RemoveItemResponseListener(type, itemId)
        webService.removeCartItem(type, itemId, listener)
    }

    /**
     * needTopUp is carried through the listener so a restart or follow-up keeps the same path.
     */
    private fun confirmCart(cart: Cart, needTopUp: Boolean = false) {
        stateTracker.requestActivation()
        val listener = PostConfirmCartResponseListener(cart, needTopUp)
        webService.postConfirmCart(listener)
    }

    /**
     * @param firstFailed - true when retrying after a failed payment initialisation
     */
    private fun initPayzee(firstFailed: Boolean = false) {
        // Derives both flags from whichever card container is visible. Stored card shown and
        // ticked gives hasStoredCard=true and reuseCard=true. Only "save card" shown and ticked
        // gives false and true. Both hidden gives false and false.
        val view = view ?: return
        val useCardContainer: View = view.findViewById(R.id.container_checkbox_use_card)
        val saveCardContainer: View = view.findViewById(R.id.container_checkbox_save_card)
        val useCardCheckbox: CheckBox = view.findViewById(R.id.checkbox_use_card)
        val saveCardCheckbox: CheckBox = view.findViewById(R.id.checkbox_save_card)
        val hasStoredCard = useCardContainer.isVisible
        val reuseCard = when {
            useCardContainer.isVisible -> useCardCheckbox.isChecked
            saveCardContainer.isVisible -> saveCardCheckbox.isChecked
            else -> false
        }

        if (BuildConfig.DEBUG_MODE) {
            Log.e("CheckoutFragment", "firstFailed=" + firstFailed + "; hasStoredCard=" + hasStoredCard + "; reuseCard=" + reuseCard)
        }
        val listener = InitPayzeeResponseListener()
        webService.initPayzee(hasStoredCard, reuseCard, firstFailed, paymentType, listener)
        // Activation is requested after the call is queued. InitPayzeeResponseListener's branches
        // close the screen instead of deactivating.
        stateTracker.requestActivation()
    }

    private fun requestProfileInformation() {
        stateTracker.requestActivation()
        webService.getProfileData(GetProfileListener())
    }

    /**
     * needTopUp is handed to the invoice listener so that a successful invoice continues into
     * confirmCart with the same path.
     */
    private fun requestInvoice(cart: Cart, company: CompanyData, needTopUp: Boolean = false) {
        stateTracker.requestActivation()
        webService.requestInvoice(company, RequestInvoiceResponseListener(cart, company, needTopUp))
    }

    private fun getHasStoredCards() {
        stateTracker.requestActivation()
        webService.getHasStoredCard(GetHasStoredCardsResponseListener())
    }

    /**
     * Parses the cart and rebuilds the screen from it. onRestartRequest repeats the identical
     * request.
     */
    inner class GetCartResponseListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestCart()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val cart = CartResponseParser.parse(response)
            bindView(cart)
            stateTracker.requestDeactivation()
        }
    }

    inner class GetProfileListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestProfileInformation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val user = ResponseParser.parseUser(response)
            // Stores the balance so that later bindView calls compare the cart price against it.
            mainApplication.userPreferences.walletBalance = user.walletBalance
            bindCompanyData(user)
            stateTracker.requestDeactivation()
        }
    }

    /**
     * A successful invoice leads straight into confirmCart with the same cart and needTopUp. A
     * failure shows the parsed errors and stops. Deactivation runs after confirmCart has already
     * requested its own activation.
     */
    inner class RequestInvoiceResponseListener(private val cart: Cart, val company: CompanyData, private val needTopUp: Boolean = false) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestInvoice(cart, company, needTopUp)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                confirmCart(cart, needTopUp)
            } else {
                val errors = ResponseParser.parseErrors(response)
                context?.let {
                    ToastHelper.show(it, errors)
                }
            }
            stateTracker.requestDeactivation()
        }
    }

    /**
     * Holds the four invoice fields. Every field defaults to an empty string, which getCompanyData
     * returns when there is no view.
     */
    inner class CompanyData (
        val name: String = "",
        val code: String = "",
        val address: String = "",
        val vat: String = ""
    )

    inner class RemoveItemResponseListener(val type: CartItemType, private val itemId: Long) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            onRemove(type, itemId)
        }

        /**
         * The removal response is not parsed. The cart is fetched again so the list and totals
         * match the server.
         */
        override fun onResponse(response: String) {
            super.onResponse(response)
            stateTracker.requestDeactivation()
            requestCart()
        }
    }
    inner class GetHasStoredCardsResponseListener() : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            getHasStoredCards()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // The success flag of this response is read as "the user has a stored card".
            val hasStoredData = ResponseParser.parseSuccess(response)
            stateTracker.requestDeactivation()
            bindPaymentDataCheckbox(hasStoredData)
        }
    }

    inner class ApplyDiscountResponseListener(private val discountCode: String) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            applyDiscount(discountCode)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            stateTracker.requestDeactivation()
            requestCart()
        }

        /**
         * On a failed request the spinner is released and the cart is left as it was shown.
         */
        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            stateTracker.requestDeactivation()
        }
    }

    /**
     * Ends in one of three outcomes. A failed confirm shows a toast and finishes the activity. A
     * zero price opens the machine start screen and finishes the activity. A positive price keeps
     * the activity open and moves on to payment.
     */
    inner class PostConfirmCartResponseListener(private val cart: Cart, private val needTopUp: Boolean = false) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            confirmCart(cart, needTopUp)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val isSuccess = ResponseParser.parseSuccess(response)
            // Example: a fully discounted cart with price 0 makes needPay false, so no payment
            // step runs.
            val needPay = cart.price.value > BigDecimal(0)

            if (!isSuccess) {
                context?.let {
                    ToastHelper.show(it, translations.value.get("error_confirm_cart"))
                }
            } else if (!needPay) {
                activity?.let {
                    it.startActivity(Intent(it, StartMachinesActivity::class.java))
                }
            } else {
                // Releases the confirm request's activation and opens a new one for the next step,
                // a coin package screen or a payment types request.
                stateTracker.requestDeactivation()
                stateTracker.requestActivation()
                if (needTopUp) {
                    // The cart is handed over through a static setter before the coin package
                    // screen is launched.
                    SelectCoinPackageActivity.setCart(cart)
                    activity?.let {
                        it.startActivity(Intent(it, SelectCoinPackageActivity::class.java))
                    }
                } else {
                    webService.getPaymentTypes(GetPaymentTypesResponseListener())
                }
                return
            }
            // Reached only after a failed confirm or a zero-price cart, because the paid path
            // returns above.
            activity?.finish()
        }
    }

    inner class InitPayzeeResponseListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            initPayzee()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // Each recognised status maps to one branch. A null status counts as a payment error.
            when (PayzeeResponseParser.parseInitPaymentResponse(response)) {
                "success" -> handleResponseSuccess()
                "failed" -> handleResponseFailed()
                "redirect" -> handleResponseRedirect(
                    PayzeeResponseParser.parseRedirectUrl(response),
                    PayzeeResponseParser.parsePaymentId(response)
                )
                null -> {
                    // The flag marks the error screen as a payment failure, after which this
                    // activity closes.
                    val errorExtras: Map<String, Any?> = mapOf(
                        ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true
                    )
                    activity?.let {
                        val intent = Intent(it, ErrorApiActivity::class.java).apply {
                            addExtras(errorExtras)
                        }
                        it.startActivity(intent)
                    }
                    activity?.finish()
                }
            }
        }

        /**
         * The top-up flag is true only when the wallet is enabled and this payment is a wallet
         * top-up.
         */
        private fun handleResponseSuccess() {
            val extras: Map<String, Any?> = mapOf(
                StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to (MainApplication.instance.walletEnabled && MainApplication.instance.isWalletTopUp)
            )
            activity?.let {
                val intent = Intent(it, StartMachinesActivity::class.java).apply {
                    addExtras(extras)
                }
                it.startActivity(intent)
            }
            activity?.finish()
        }

        /**
         * Starts the payment again with firstFailed=true, keeping the card flags read from the
         * current checkboxes.
         */
        private fun handleResponseFailed() {
            initPayzee(true)
        }

        /**
         * The payment id is kept in session preferences before the web payment screen opens with
         * the redirect URL.
         */
        private fun handleResponseRedirect(redirectUrl: String, paymentId: Long) {
            mainApplication.sessionPreferences.paymentId = paymentId
            activity?.let {
                it.startActivity(
                    Intent(it, PayzeeActivity::class.java).apply {
                        addExtras(mapOf(PayzeeActivity.EXTRA_KEY_URL to redirectUrl))
                    }
                )
            }
            activity?.finish()
        }
    }

    /**
     * Decides how the payment type is chosen before initPayzee runs. An empty list shows a toast
     * and finishes the activity. A wallet payment that is not a top-up uses a fixed type. One type
     * or fewer starts payment directly. Several types show a button for each.
     */
    inner class GetPaymentTypesResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            // The restart repeats the request with a new listener and does not call
            // requestActivation again.
            webService.getPaymentTypes(GetPaymentTypesResponseListener())
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val paymentItems = ResponseParser.parsePaymentTypeItems(response)
            if (paymentItems.isEmpty()) {
                context?.let {
                    ToastHelper.show(it, translations.value.get("error_confirm_cart"))
                }
                activity?.finish()
                return
            }

            stateTracker.requestDeactivation()
            val container = view?.findViewById<LinearLayout>(R.id.f_checkout_ll_payment_types)
            val buttonContainer = view?.findViewById<LinearLayout>(R.id.f_checkout_ll_payment_types_container)
            // Cleared first so that a repeated response does not stack duplicate buttons.
            buttonContainer?.removeAllViews()

            if (MainApplication.instance.walletEnabled && !MainApplication.instance.isWalletTopUp) {
                paymentType = "washcoin"
                initPayzee()
            } else if (paymentItems.size <= 1) {
                container?.isVisible = false
                initPayzee()
            } else {
                container?.isVisible = true
                for (type in paymentItems) {
                    // Each button is inflated without a parent and then added to buttonContainer.
                    // A tap stores that type's id and starts payment.
                    view
                        ?.context
                        ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        ?.let { it as? LayoutInflater }
                        ?.inflate(R.layout.view_payment_type_button, null)?.let { button ->
                            val paymentButton = button.findViewById<Button>(R.id.view_payment_type_button)
                            // A type with no name gets an empty label.
                            paymentButton.text = type.name ?: ""
                            paymentButton.setOnClickListener {
                                paymentType = type.id
                                initPayzee()
                            }
                            buttonContainer?.addView(button)
                        }
                }
            }
        }
    }
}
