/*
 * Buys a washcoin package in up to three steps: a package list, a payment-type list (skipped when
 * there is at most one type), then a checkout request. A redirect answer opens the provider's page
 * in CheckoutCoinPackageFragment. Any other answer opens ErrorApiActivity. The shared flags on
 * MainApplication mark this as a top-up, and as a cart order when setCart was called before the
 * screen opened.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.fragments.CheckoutCoinPackageFragment
import com.drasalia.android.londris.fragments.ListStepFragment
import com.drasalia.android.londris.fragments.paymenttypes.PaymentType
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.parsers.ResponseParser

/**
 * Buys a washcoin package: package, payment type, then the provider's page. Opened from checkout
 * (setCart) to top up for that cart, or from Home.
 */
class SelectCoinPackageActivity : BaseDrawerActivity(), ListStepFragment.Host {

    /**
     * Lists parallel to the rows on screen, so a picked position indexes them directly.
     * coinPackage holds the package used at checkout.
     */
    private val webService get() = mainApplication.webService
    private var packages: List<CoinPackage> = emptyList()
    private var paymentTypes: List<PaymentType> = emptyList()
    private var coinPackage: CoinPackage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cart is read and then cleared. A later open from Home therefore finds null and sets
        // isCartOrder to false.
        mainApplication.isWalletTopUp = true
        mainApplication.isCartOrder = cart != null
        cart = null
        setToolbarTitle(translations["coin_packages"])
        // Only the first creation loads the packages, because a recreation restores the shown
        // fragment.
        if (savedInstanceState == null) requestPackages()
    }

    private fun requestPackages() {
        call({ webService.getCoinPackages(it) }) { response ->
            packages = ResponseParser.parseCoinPackages(response)
            val currency = getString(R.string.currency_symbol)
            // The first list is not put on the back stack, so back from it leaves the activity.
            showFragment(ListStepFragment.newInstance(STEP_PACKAGE, translations["coin_packages"],
                packages.map { "${it.name} · ${it.price} $currency" }), false)
        }
    }

    override fun onListItemPicked(step: String, position: Int) {
        // Any key other than STEP_PACKAGE counts as a payment-type pick. A null type id is sent as
        // an empty string.
        if (step == STEP_PACKAGE) onPackagePicked(packages[position]) else checkout(paymentTypes[position].id ?: "")
    }

    private fun onPackagePicked(picked: CoinPackage) {
        coinPackage = picked
        call({ webService.getCoinPackagePaymentTypes(it) }) { response ->
            paymentTypes = ResponseParser.parsePaymentTypeItems(response)
            // With zero or one type there is nothing to choose, so checkout starts at once. An
            // empty list sends an empty type.
            if (paymentTypes.size <= 1) {
                checkout(paymentTypes.firstOrNull()?.id ?: "")
            } else {
                // A null name becomes an empty row, so row positions still match paymentTypes.
                showFragment(ListStepFragment.newInstance(STEP_PAYMENT_TYPE, translations["payment_type"], paymentTypes.map { it.name ?: "" }))
            }
        }
    }

    private fun checkout(paymentType: String) {
        // With no package picked, nothing is sent.
        val picked = coinPackage ?: return
        call({ webService.postCheckoutCoinPackage(picked, paymentType, it) }) { response ->
            if (PayzeeResponseParser.parseInitPaymentResponse(response) == "redirect") {
                mainApplication.sessionPreferences.paymentId = PayzeeResponseParser.parsePaymentId(response)
                showFragment(CheckoutCoinPackageFragment.newInstance(PayzeeResponseParser.parseRedirectUrl(response)))
            } else {
                // ErrorApiActivity receives no start-machines flag, so it shows the payment error.
                // This screen then closes.
                startActivity<ErrorApiActivity>(mapOf(ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true))
                finish()
            }
        }
    }

    companion object {
        /**
         * Step keys passed to ListStepFragment and compared in onListItemPicked.
         */
        private const val STEP_PACKAGE = "package"
        private const val STEP_PAYMENT_TYPE = "payment_type"

        /** The cart that the package tops the wallet up for; taken by the next screen opened. */
        private var cart: Cart? = null

        /**
         * Stores the cart in the companion object. onCreate reads it and clears it, so it must be
         * set before this activity is started.
         */
        fun setCart(cart: Cart) {
            this.cart = cart
        }
    }
}
