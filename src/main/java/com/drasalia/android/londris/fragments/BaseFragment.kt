package com.drasalia.android.londris.fragments

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.util.Translations
import com.drasalia.android.londris.webservice.WebService

/** The app's fragments: the one WebService, the app's texts and the progress overlay. */
open class BaseFragment : Fragment() {

    val mainApplication: MainApplication
        get() = MainApplication.instance

    val webService: WebService
        get() = mainApplication.webService

    val translations: Lazy<Translations> = lazy { Translations(mainApplication) }

    val stateTracker = StateTracker()

    /** Every fragment shares the application's WebService; the tag only names who asks. */
    @Suppress("UNUSED_PARAMETER")
    fun getWebService(tag: Any): WebService = webService

    /** Shows a progress overlay on the host while any of this fragment's requests is active. */
    inner class StateTracker {
        private var activeRequests = 0

        fun requestActivation() {
            activeRequests++
            showProgress()
        }

        fun requestDeactivation() {
            if (activeRequests > 0) activeRequests--
            showProgress()
        }

        private fun showProgress() {
            val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
            val overlay = content.findViewWithTag<View>(PROGRESS_TAG) ?: ProgressBar(content.context).also {
                it.tag = PROGRESS_TAG
                content.addView(it, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            overlay.visibility = if (activeRequests > 0) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val PROGRESS_TAG = "progress_overlay"
    }
}
