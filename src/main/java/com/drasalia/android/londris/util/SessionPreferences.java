/*
 * Stores the session in a private SharedPreferences file named session, with one getter and setter
 * per key. storeTokens reads both tokens from a token answer, and isLoggedIn checks only the
 * refresh token. logout wipes every key. Long ids are nullable: an absent key reads as null, and
 * writing null removes the key.
 */
package com.drasalia.android.londris.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasalia.android.londris.parsers.ResponseParser;

/**
 * The logged-in session: OAuth tokens, the checkout session and its location, and the payment
 * being polled. Kept in SharedPreferences so a restart finds the session again.
 */
public class SessionPreferences {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String SESSION_ID = "session_id";
    private static final String LOCATION_ID = "location_id";
    private static final String DEFAULT_LOCATION_ID = "default_location_id";
    private static final String LOCATION_NAME = "location_name";
    private static final String PAYMENT_ID = "payment_id";

    private final SharedPreferences preferences;

    public SessionPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        // Null until tokens are stored, and again after logout.
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        // apply writes to disk in the background; reads see the new value at once.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public String getRefreshToken() {
        return preferences.getString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        preferences.edit().putString(REFRESH_TOKEN, refreshToken).apply();
    }

    /** Keeps both tokens of an OAuth token answer. */
    public void storeTokens(String tokenResponse) {
        setAccessToken(ResponseParser.INSTANCE.parseToken(tokenResponse, "access_token"));
        setRefreshToken(ResponseParser.INSTANCE.parseToken(tokenResponse, "refresh_token"));
    }

    public boolean isLoggedIn() {
        // Only the refresh token counts, since an expired access token can be renewed with it.
        return getRefreshToken() != null;
    }

    public String getSessionID() {
        // Reads as an empty string, not null, when no session was stored.
        return preferences.getString(SESSION_ID, "");
    }

    public void setSessionID(String sessionID) {
        preferences.edit().putString(SESSION_ID, sessionID).apply();
    }

    public Long getLocationID() {
        return getLong(LOCATION_ID);
    }

    public void setLocationID(Long locationID) {
        putLong(LOCATION_ID, locationID);
    }

    public Long getDefaultLocationID() {
        return getLong(DEFAULT_LOCATION_ID);
    }

    public void setDefaultLocationID(Long defaultLocationID) {
        putLong(DEFAULT_LOCATION_ID, defaultLocationID);
    }

    public String getLocationName() {
        return preferences.getString(LOCATION_NAME, "");
    }

    public void setLocationName(String locationName) {
        preferences.edit().putString(LOCATION_NAME, locationName).apply();
    }

    public long getPaymentId() {
        // Reads 0 when no payment id was stored.
        return preferences.getLong(PAYMENT_ID, 0);
    }

    public void setPaymentId(long paymentId) {
        preferences.edit().putLong(PAYMENT_ID, paymentId).apply();
    }

    /** Forgets the tokens and the checkout session. */
    public void logout() {
        // clear removes every key, including the location ids, location name and payment id, not
        // only the tokens.
        preferences.edit().clear().apply();
    }

    private Long getLong(String key) {
        // contains tells an unset id (null) apart from a stored 0.
        return preferences.contains(key) ? preferences.getLong(key, 0) : null;
    }

    private void putLong(String key, Long value) {
        if (value == null) {
            // Removing the key, rather than storing a placeholder value, keeps getLong returning
            // null for a cleared id.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putLong(key, value).apply();
        }
    }
}
