/*
 * A washcoin package for sale: its price and the credits it gives.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class CoinPackage(
    val id: Long,
    val name: String,
    val description: String,
    val price: CurrencyDecimal,
    val creditCount: CurrencyDecimal
)
