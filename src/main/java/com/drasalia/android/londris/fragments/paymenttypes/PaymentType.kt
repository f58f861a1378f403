package com.drasalia.android.londris.fragments.paymenttypes

/** A way to pay that the server offers: its id is sent back as the payment type. */
data class PaymentType(val id: String?, val name: String?)
