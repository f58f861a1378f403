/*
 * A machine program with its price, temperature, duration and description.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Program(
    val id: Long,
    val price: CurrencyDecimal,
    val temperature: Int,
    val duration: Int,
    val name: String,
    val description: String
)
