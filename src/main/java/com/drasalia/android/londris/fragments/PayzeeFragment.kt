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
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.util.bundleOf
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo

class PayzeeFragment : BaseFragment() {

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment; every poll goes through it, and removeCallbacksAndMessages(null) drops all pending
     * ones.
     */
    private val handler = Handler()
    /**
     * Delay in milliseconds before each status poll.
     */
    private val requestDelay: Long = 3000
    /**
     * Read lazily from the arguments set by newInstance; with no argument it is an empty string,
     * which is still passed to loadUrl.
     */
    private val url by lazy {
        arguments?.getString(PayzeeActivity.EXTRA_KEY_URL) ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Polling restarts after every pause, since onPause removes the pending poll.
        getPaymentStatusDelayed()
    }

    override fun onPause() {
        super.onPause()
        logInfo("onPause")
        // Only queued polls are removed; a request already sent can still answer, and the else
        // branch of onResponse reschedules only while isResumed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        logInfo("onDetach")
        super.onDetach()
        // Passes this fragment, the same object given to getPayzeeStatus, to cancelAll, then
        // clears pending polls as onPause does.
        webService.cancelAll(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payzee, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webView = view.findViewById<WebView>(R.id.webview)

        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                logError("Received SSL error:")

                if (error == null) {
                    super.onReceivedSslError(view, handler, error)
                    return
                }

                when(error.primaryError) {
                    SslError.SSL_IDMISMATCH -> {

                        // a host mismatch is refused, on the payment provider's test page too
                        val testCert = "https://acs-web-test.firstdata.lv/mdpayacsnew/pareq"
                        val urlError = error.url

                        // Cancels the load only when the failing URL equals testCert exactly; a
                        // URL differing in any character, even its query, is not matched.
                        if (urlError == testCert) {
                            logError(urlError)
                            handler?.cancel()
                        }
                    }
                    else -> {

                    }
                }

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                log("onPageStarted() url=" + url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                log("onPageFinished() url=" + url)
                super.onPageFinished(view, url)
            }

            // http and https URLs go to the default handling; any other scheme is handled below,
            // and every path from there returns true, so the WebView never loads it itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                log("shouldOverrideUrlLoading() url=" + url)

                if (url == null) {
                    return super.shouldOverrideUrlLoading(view, url as String?)
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(view, url)
                }

                val newUrl = if(url.contains("http://")) url.replace("intent://","http://") else url.replace("intent://","https://")
                val uri = Uri.parse(newUrl)
                val originalUri = Uri.parse(url)
                val packageManager = activity?.packageManager

                try {
                    // try to open the rewritten url in the package named by the deeplink
                    val targetIntent = Intent(Intent.ACTION_VIEW, uri)

                    // parse package from intent:// deeplink
                    val packageFromIntentUrl = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage()

                    if (packageFromIntentUrl != null) {
                        targetIntent.setPackage(packageFromIntentUrl)
                        // resolveActivity returns null when no activity in that package handles
                        // the view intent; the next block then runs.
                        if (packageManager != null && targetIntent.resolveActivity(packageManager) != null) {
                            activity?.startActivity(targetIntent)
                            return true
                        }
                    }
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG_MODE)
                        e.printStackTrace()
                }

                try {
                    // try to load with parsed url
                    val newIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    newIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector and adding BROWSABLE keeps the parsed intent
                    // from naming an explicit component and limits it to activities that accept
                    // browsable links.
                    newIntent.setComponent(null)
                    newIntent.setSelector(null)

                    // parse and add all uri params from original url
                    val params = originalUri.queryParameterNames
                    // Query parameters of the original URL become string extras, e.g.
                    // "...?order=42" adds extra "order" with value "42".
                    if (params.isNotEmpty()) {
                        for (param in params) {
                            newIntent.putExtra(param, originalUri.getQueryParameter(param))
                        }
                    }

                    if (packageManager != null && newIntent.resolveActivity(packageManager) != null) {
                        activity?.startActivity(newIntent)
                        return true
                    } else { // try to navigate to fallback url
                        // parseUri turns an S.browser_fallback_url=... entry in the intent URL
                        // into this string extra; the fallback page is loaded in the same WebView.
                        val fallbackUrl = newIntent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view?.loadUrl(fallbackUrl)
                            return true
                        } else { // try to navigate to Google Play
                            // If the URL named no package, getPackage() is null and the query
                            // becomes "id=null".
                            val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + newIntent.getPackage()))
                            if (packageManager != null && marketIntent.resolveActivity(packageManager) != null) {
                                activity?.startActivity(marketIntent)
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG_MODE)
                        e.printStackTrace()
                }

                // When no app, fallback page or store entry takes the URL, it is still reported as
                // handled, so the WebView does not try to load the unknown scheme.
                return true
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowContentAccess = true
        }

        // Only the prima flavor gets this layout; setInitialScale(1) with loadWithOverviewMode and
        // useWideViewPort fits the full page width to the screen.
        if (BuildConfig.FLAVOR == "prima") {
            webView.apply {
                setInitialScale(1)
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                isScrollbarFadingEnabled = true
            }
        }

        webView.loadUrl(url)
    }

    private fun getPaymentStatusDelayed() {
        // The request runs on the handler's thread after requestDelay, with a new listener for
        // each poll.
        handler.postDelayed({
            webService.getPayzeeStatus(this, GetPaymentStatusResponseListener())
        }, requestDelay)
    }

    inner class GetPaymentStatusResponseListener : AuthRequestResponseListener(mainApplication) {

        /**
         * Reschedules after requestDelay; unlike the else branch below, this path does not check
         * isResumed.
         */
        override fun onRestartRequest() {
            getPaymentStatusDelayed()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // Success is checked before failure, so a response matching both counts as success;
            // one matching neither leads to another poll only while the fragment is resumed.
            when {
                PayzeeResponseParser.parsePaymentStatusSuccess(response) -> {
                    // The top-up flag is true only when the wallet is enabled and this payment was
                    // a wallet top-up.
                    val extras = mapOf(
                        StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to MainApplication.instance.run { walletEnabled && isWalletTopUp }
                    )

                    activity?.apply {
                        val intent = Intent(this, StartMachinesActivity::class.java).apply {
                            addExtras(extras)
                            // With REORDER_TO_FRONT, an existing StartMachinesActivity in the task
                            // is brought forward instead of a new one being created.
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        }
                        startActivity(intent)
                    }

                    // Finishing the host activity removes the payment page from the back stack
                    // once the result screen is started.
                    activity?.finish()
                }
                PayzeeResponseParser.parsePaymentStatusFailure(response) -> {
                    val extras = mapOf(
                        ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true
                    )

                    activity?.apply {
                        val intent = Intent(this, ErrorApiActivity::class.java).apply {
                            addExtras(extras)
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        }
                        startActivity(intent)
                    }

                    activity?.finish()
                }
                else -> if (isResumed) getPaymentStatusDelayed()
            }
        }

    }

    private fun log(message: String) {
        // Messages appear only in debug builds and are written at error level under TAG.
        if (BuildConfig.DEBUG_MODE) Log.e(TAG, message)
    }

    companion object {

        private const val TAG = "PayzeeFragment"

        /**
         * The URL is stored in the arguments bundle so it survives fragment recreation; the lazy
         * url property reads it back.
         */
        fun newInstance(url: String): PayzeeFragment {
            return PayzeeFragment().apply {
                arguments = bundleOf(
                    PayzeeActivity.EXTRA_KEY_URL to url
                )
            }
        }

    }
}
