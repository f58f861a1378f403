/*
 * Keeps two user values in the private shared preferences file "user". The default location id is
 * absent until set and is removed again by setting null. The wallet balance is stored as text and
 * reads "0.00" when it is missing or was set to null.
 */
package com.drasalia.android.londris.util;

import android.content.Context;
import android.content.SharedPreferences;

/** What the app keeps of the user's profile: the default location and the wallet balance. */
public class UserPreferences {

    private static final String DEFAULT_LOCATION_ID = "default_location_id";
    private static final String WALLET_BALANCE = "wallet_balance";

    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public Long getDefaultLocationId() {
        // The contains check is needed because getLong cannot return null; without it an unset id
        // would read as 0.
        return preferences.contains(DEFAULT_LOCATION_ID) ? preferences.getLong(DEFAULT_LOCATION_ID, 0) : null;
    }

    public void setDefaultLocationId(Long defaultLocationId) {
        if (defaultLocationId == null) {
            preferences.edit().remove(DEFAULT_LOCATION_ID).apply();
        } else {
            preferences.edit().putLong(DEFAULT_LOCATION_ID, defaultLocationId).apply();
        }
    }

    public String getWalletBalance() {
        return preferences.getString(WALLET_BALANCE, "0.00");
    }

    public void setWalletBalance(String walletBalance) {
        preferences.edit().putString(WALLET_BALANCE, walletBalance == null ? "0.00" : walletBalance).apply();
    }
}
