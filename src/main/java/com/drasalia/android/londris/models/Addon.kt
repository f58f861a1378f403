/*
 * An addon for sale; the no-argument constructor gives id 0, empty texts and 0.00.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Addon(val id: Long, val name: String, val price: CurrencyDecimal, val description: String) {
    constructor() : this(0, "", CurrencyDecimal("0.00"), "")
}
