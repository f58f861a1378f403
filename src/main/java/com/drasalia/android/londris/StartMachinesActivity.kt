package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.fragments.StartMachinesFragment

/** Starts the paid machines, after a top-up confirmation where there is one. */
class StartMachinesActivity : BaseFragmentHolderActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            showFragment(StartMachinesFragment.newInstance(intent.getBooleanExtra(EXTRA_KEY_TOP_UP_SUCCESS, false)), false)
        }
    }

    companion object {
        const val EXTRA_KEY_TOP_UP_SUCCESS = "top_up_success"
    }
}
