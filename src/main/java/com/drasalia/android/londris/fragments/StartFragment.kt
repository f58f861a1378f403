/*
 * Loading screen shown by StartActivity: it inflates fragment_loading_screen, keeps references to
 * its views and switches their visibility between loading, retry and outdated-app states. Some of
 * these changes depend on the build flavor. A tap on retry shows the loading state again and asks
 * the activity to retry. The new-app button opens the store page for the id returned by getUri.
 * showRetry and showNewAppButton are public for the activity to call once the view exists.
 */
package com.drasalia.android.londris.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartActivity

class StartFragment : BaseFragment() {

    /**
     * Each view field is null until onCreateView and stays null if the layout has no view with
     * that id. Every later use goes through a null check or a safe call.
     */
    var retry: View? = null

    var wRetry: View? = null

    var deprecatedRetry: View? = null

    var newApp: View? = null

    var footer: View? = null

    var logo: View? = null

    var loadingIcon: View? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_loading_screen, parent, false)

        retry = view.findViewById(R.id.retry)
        if (retry != null) {
            retry!!.setOnClickListener {
                // The loading state is restored before the activity is asked to load again.
                showLoading()
                (activity as StartActivity).retryLoading()
            }
        }
        wRetry = view.findViewById(R.id.w_retry)
        deprecatedRetry = view.findViewById(R.id.deprecated_retry)
        newApp = view.findViewById(R.id.newApp)
        if (newApp != null) {
            newApp!!.setOnClickListener {
                val uri = (activity as StartActivity).getUri()
                // The market: scheme is tried first. If no app can handle it,
                // ActivityNotFoundException falls back to the https store page for the same id.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$uri")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$uri")))
                }
            }
        }
        logo = view.findViewById(R.id.drawer_logo)
        loadingIcon = view.findViewById(R.id.loadingIcon)
        footer = view.findViewById(R.id.footer)
        updateItemsVisibility()
        return view
    }

    private fun updateItemsVisibility() {
        // Flavors not listed keep the visibility defined in the layout.
        when (BuildConfig.FLAVOR) {
            "washstation21", "laundromat" -> {
                logo?.visibility = View.GONE
                loadingIcon?.visibility = View.GONE
            }
            "washin", "washin21" -> {
                logo?.visibility = View.GONE
                loadingIcon?.visibility = View.VISIBLE
            }
        }
    }

    fun showRetry() {
        wRetry?.visibility = View.VISIBLE
        // For laundromat the loading icon keeps its current visibility when retry appears.
        if (BuildConfig.FLAVOR != "laundromat") {
            loadingIcon?.visibility = View.GONE
        }
    }

    fun showNewAppButton() {
        // The logo and loading icon are hidden, and deprecatedRetry is shown in their place.
        logo?.visibility = View.GONE
        loadingIcon?.visibility = View.GONE

        deprecatedRetry?.visibility = View.VISIBLE
    }

    private fun showLoading() {
        wRetry?.visibility = View.GONE
        // The two checks exclude different flavors, so every flavor passes at least one and the
        // icon ends up visible. For laundromat that comes from the second check, and for
        // washstation21 from the first.
        if (BuildConfig.FLAVOR != "laundromat") {
            loadingIcon?.visibility = View.VISIBLE
        }
        if (BuildConfig.FLAVOR != "washstation21") {
            loadingIcon?.visibility = View.VISIBLE
        }
    }
}
