/*
 * Account and registration fields, including company ones; locationId may be null, and
 * walletBalance is null unless given.
 */
package com.drasalia.android.londris.models

data class User(
    val email: String,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val password: String,
    val repeatPassword: String,
    val isCompany: Boolean,
    val companyName: String,
    val companyCode: String,
    val address: String,
    val vat: String,
    val newsletter: Boolean,
    val notifications: Boolean,
    val locationId: Long?,
    val walletBalance: String? = null
)
