package com.drasalia.android.londris

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.drasalia.android.londris.fragments.StartMachinesFragment

/** Starts the paid machines, after a top-up confirmation where there is one. */
class StartMachinesActivity : BaseFragmentHolderActivity() {
    private val topUpSuccess get() = intent.getBooleanExtra(EXTRA_KEY_TOP_UP_SUCCESS, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) showFragment(StartMachinesFragment.newInstance(topUpSuccess), false)
    }

    override fun onStart() {
        super.onStart()
        // The start button belongs to the top-up confirmation; while the machines start it has no action.
        findViewById<View>(R.id.button_start)?.isVisible = topUpSuccess && mainApplication.walletEnabled
    }

    companion object {
        const val EXTRA_KEY_TOP_UP_SUCCESS = "top_up_success"
    }
}
