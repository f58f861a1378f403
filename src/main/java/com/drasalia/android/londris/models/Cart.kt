package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Cart(
    val items: List<CartItem>,
    val discount: CurrencyDecimal,
    val vat: CurrencyDecimal,
    val price: CurrencyDecimal
)

data class CartItem(
    val id: Long,
    val type: CartItemType,
    val name: String,
    val amount: Int,
    val price: CurrencyDecimal
)

/** The kind of a cart line; remoteValue is its "type" in the cart answer. */
enum class CartItemType(val remoteValue: String) {
    MACHINE("machine"),
    ADDON("detergent"),
    LOCKER("locker");

    companion object {
        fun findByRemoteValue(value: String): CartItemType = values().firstOrNull { it.remoteValue == value } ?: MACHINE
    }
}
