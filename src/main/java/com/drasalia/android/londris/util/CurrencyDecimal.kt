package com.drasalia.android.londris.util

import java.math.BigDecimal
import java.math.RoundingMode

/** A money amount as the server sends it ("4.00"), shown with two decimals. */
class CurrencyDecimal(text: String) : java.io.Serializable {
    val value: BigDecimal = BigDecimal(text.ifBlank { "0" }).setScale(2, RoundingMode.HALF_UP)

    override fun toString(): String = value.toPlainString()
}
