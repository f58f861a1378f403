/*
 * Shows a payment page in a WebView and, while the screen is resumed, asks the server for the
 * payment status three seconds after each resume or inconclusive response. The WebView client
 * keeps ordinary web pages inside the view but hands non-web schemes, and two payment-provider
 * hosts, to other apps. A successful status either starts a further payment request, for a
 * wallet-enabled cart order, or opens StartMachinesActivity; a failed status opens
 * ErrorApiActivity. The handler shared by polling is cleared on pause and detach, so no status
 * request is posted after the fragment leaves the screen.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.PayzeeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.extensions.startActivityInFront
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.CheckoutCoinPackageResponseParser
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.util.bundleOf
import com.drasalia.android.londris.util.logError

class CheckoutCoinPackageFragment : BaseFragment() {

    /**
     * Holds the delayed status requests; every pending post is removed in onPause and onDetach.
     */
    private val handler = Handler()

    private val requestDelay: Long = 3000

    /**
     * Read once from the arguments set by newInstance; it becomes an empty string when no
     * arguments were given.
     */
    private val url: String by lazy { arguments?.getString(PayzeeActivity.EXTRA_KEY_URL) ?: "" }

    companion object {
        private const val TAG = "CheckoutCoinPackageFragment"
        /**
         * Puts the URL in the arguments bundle, which the framework keeps when it recreates the
         * fragment.
         */
        fun newInstance(url: String): CheckoutCoinPackageFragment {
            return CheckoutCoinPackageFragment().apply {
                arguments = bundleOf(PayzeeActivity.EXTRA_KEY_URL to url)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching stops the web service's work for this fragment and any status request still
        // queued on the handler.
        getWebService(this).cancelAll(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_payzee, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webview = view.findViewById<WebView>(R.id.webview)
        webview.webViewClient = object : WebViewClient() {
            // Inside this method, handler is the SslErrorHandler parameter, not the fragment's
            // Handler. For a non-null error, only an untrusted-certificate error on that one URL
            // cancels the load; the superclass is reached only when error is null.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                logError("Received SSL error:")
                error?.let {
                    val firstDataUrl = "https://acs-web-test.firstdata.lv/mdpayacsnew/pareq"
                    if (error.primaryError == SslError.SSL_UNTRUSTED && error.url == firstDataUrl) {
                        logError(error.url)
                        handler?.cancel()
                    }
                } ?: super.onReceivedSslError(view, handler, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                log("onPageStarted() url=$url")
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                log("onPageFinished() url=$url")
                super.onPageFinished(view, url)
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                log("shouldOverrideUrlLoading() url=$url")
                url?.also {
                    // non-web schemes (e.g. intent://) are handed to a matching app, the fallback url or the store
                    if (!it.startsWith("http://") && !it.startsWith("https://")) {
                        val intentUri = if (url.contains("http://"))
                            Uri.parse(url.replace("intent://", "http://"))
                        else Uri.parse(url.replace("intent://", "https://"))
                        val intentUrl = Uri.parse(url)
                        val pm = activity?.packageManager
                        try {
                            val targetedShareIntent = Intent(Intent.ACTION_VIEW, intentUri)
                            // First attempt: if the intent URI names a package that can handle the
                            // web URI, that app opens it. Parse errors are swallowed and the next
                            // attempt runs.
                            val targetedAppPackage = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage()
                            if (targetedAppPackage != null) {
                                targetedShareIntent.setPackage(targetedAppPackage)
                                if (pm != null && targetedShareIntent.resolveActivity(pm) != null) {
                                    activity?.startActivity(targetedShareIntent)
                                    return true
                                }
                            }
                        } catch (e: Exception) {
                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace()
                            }
                        }
                        try {
                            // Second attempt launches the parsed intent itself as a browsable one,
                            // with component and selector cleared, so it goes only to activities
                            // that accept browsable links.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.setComponent(null)
                            intent.setSelector(null)
                            // Query parameters of the raw URL are copied as string extras; for
                            // example, ?id=7 adds an extra id with value 7.
                            val keys = intentUrl.queryParameterNames
                            if (keys.isNotEmpty()) {
                                for (key in keys) {
                                    intent.putExtra(key, intentUrl.getQueryParameter(key))
                                }
                            }
                            if (pm != null && intent.resolveActivity(pm) != null) {
                                activity?.startActivity(intent)
                                return true
                            }
                            // When no app resolves, the fallback URL named in the intent loads
                            // inside this WebView instead.
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                view?.loadUrl(fallbackUrl)
                                return true
                            }
                            // Last resort: the store listing for the intent's package.
                            val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()))
                            if (pm != null && marketIntent.resolveActivity(pm) != null) {
                                activity?.startActivity(marketIntent)
                                return true
                            }
                        } catch (e: Exception) {
                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace()
                            }
                        }
                        // Non-web schemes are always consumed, even when nothing could open them,
                        // so the WebView never tries to load them.
                        return true
                    } else if (it.startsWith("https://secure.pay360.com")
                        || it.startsWith("https://secure.mite.pay360.com")
                    ) {
                        // These payment-provider hosts open outside the WebView; this is
                        // Fragment.startActivity, not the reified extension.
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        return true
                    }
                }
                // Any other http or https URL goes to the superclass, which lets the WebView load
                // it.
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // Only the prima flavor fits the page to the screen width, with pinch zoom but no
        // on-screen zoom buttons.
        if (BuildConfig.FLAVOR == "prima") {
            webview.setInitialScale(1)
            webview.settings.loadWithOverviewMode = true
            webview.settings.useWideViewPort = true
            webview.settings.builtInZoomControls = true
            webview.settings.displayZoomControls = false
            webview.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            webview.isScrollbarFadingEnabled = true
        }
        webview.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Each resume schedules a new status request; onPause removes it, so polling runs only
        // while the fragment is resumed.
        getPaymentStatusDelayed()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    private fun getPaymentStatusDelayed() {
        // Sends one status request after requestDelay; further requests come from the response
        // listener.
        handler.postDelayed({
            getWebService(this).getPayzeeStatus(
                this,
                GetPaymentStatusResponseListener()
            )
        }, requestDelay)
    }

    /**
     * Starts a new payment request. In the shown code, resubmit is true only after a previous
     * attempt reported failed.
     */
    private fun initPayzee(resubmit: Boolean = false) {
        getWebService(this).initPayzee(
            false, false, resubmit, "washcoin", InitPayzeeResponseListener()
        )
        // Activation is requested after the request is sent; GetPaymentStatusResponseListener
        // requests deactivation on each status response.
        stateTracker.requestActivation()
    }

    /**
     * Logs at error level, and only in debug builds.
     */
    private fun log(msg: String) {
        if (BuildConfig.DEBUG_MODE) Log.e(TAG, msg)
    }

    inner class GetPaymentStatusResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onResponse(response: String) {
            super.onResponse(response)
            // Deactivation is requested on every response, before the outcome is checked.
            stateTracker.requestDeactivation()
            if (CheckoutCoinPackageResponseParser.parsePaymentStatusSuccess(response)) {
                val extras =
                    mapOf(StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to (MainApplication.instance.walletEnabled && MainApplication.instance.isWalletTopUp))
                // A wallet-enabled cart order goes on with a new payment request instead of
                // leaving the screen.
                if (MainApplication.instance.walletEnabled && MainApplication.instance.isCartOrder) {
                    initPayzee()
                } else {
                    activity?.startActivityInFront<StartMachinesActivity>(extras)
                    activity?.finish()
                }
            } else if (CheckoutCoinPackageResponseParser.parsePaymentStatusFailure(response)) {
                val extras = mapOf(ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true)
                activity?.startActivityInFront<ErrorApiActivity>(extras)
                activity?.finish()
            } else if (isResumed) {
                getPaymentStatusDelayed()
            }
        }

        /**
         * A restart request schedules another delayed status request.
         */
        override fun onRestartRequest() {
            getPaymentStatusDelayed()
        }
    }

    inner class InitPayzeeResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onResponse(response: String) {
            super.onResponse(response)
            // A status string other than the four handled here leaves the screen unchanged.
            when (PayzeeResponseParser.parseInitPaymentResponse(response)) {
                "redirect" -> {
                    handleResponseRedirect(
                        PayzeeResponseParser.parseRedirectUrl(response),
                        PayzeeResponseParser.parsePaymentId(response)
                    )
                }
                "success" -> {
                    handleResponseSuccess()
                }
                "failed" -> {
                    handleResponseFailed()
                }
                // A null status uses plain startActivity without the reorder flag, unlike the
                // other branches, before finishing this activity.
                null -> {
                    val extras = mapOf(ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true)
                    activity?.startActivity<ErrorApiActivity>(extras)
                    activity?.finish()
                }
            }

        }

        private fun handleResponseRedirect(url: String, paymentId: Long) {
            // Stores the payment id in session preferences before handing the redirect URL to
            // PayzeeActivity.
            mainApplication.sessionPreferences.paymentId = paymentId
            activity?.startActivityInFront<PayzeeActivity>(mapOf(PayzeeActivity.EXTRA_KEY_URL to url))
            activity?.finish()
        }

        private fun handleResponseSuccess() {
            val extras =
                mapOf(StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to (MainApplication.instance.walletEnabled && MainApplication.instance.isWalletTopUp))
            activity?.startActivityInFront<StartMachinesActivity>(extras)
            activity?.finish()
        }

        private fun handleResponseFailed() {
            // A failed result is sent again with resubmit set; no error screen is shown here.
            initPayzee(true)
        }

        override fun onRestartRequest() {
            // A restart request repeats the payment request without resubmit.
            initPayzee()
        }
    }
}
