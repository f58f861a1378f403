/*
 * Hosts the order history fragment under the translated Order history title.
 */
package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.fragments.OrderHistoryFragment

/** The drawer's Order history screen. */
class OrderHistoryActivity : BaseDrawerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(translations["order_history"])
        // Added only on the first creation, and not put on the back stack.
        if (savedInstanceState == null) showFragment(OrderHistoryFragment(), false)
    }
}
