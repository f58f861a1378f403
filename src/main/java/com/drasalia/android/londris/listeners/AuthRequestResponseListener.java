package com.drasalia.android.londris.listeners;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.VolleyError;
import com.drasalia.android.londris.LoginActivity;
import com.drasalia.android.londris.MainApplication;
import com.drasalia.android.londris.parsers.ResponseParser;
import com.drasalia.android.londris.util.ToastHelper;

/**
 * Listener of a call that needs the access token. An expired token (401 or "invalid_token") is
 * refreshed with the refresh token and the call is made again through onRestartRequest(); a
 * refused refresh logs the user out and opens the login screen. Other errors are shown.
 */
public abstract class AuthRequestResponseListener implements ResponseListener<String> {

    /** Listeners whose calls wait for the one token refresh in flight. */
    private static final List<AuthRequestResponseListener> waitingForToken = new ArrayList<>();

    protected final MainApplication mainApplication;

    public AuthRequestResponseListener(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
    }

    /** Sends the request again, after the token was refreshed. */
    public abstract void onRestartRequest();

    @Override
    public void onResponse(String response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (isExpiredToken(error)) {
            waitingForToken.add(this);
            if (waitingForToken.size() == 1) {
                mainApplication.webService.refreshToken(new RefreshTokenListener());
            }
        } else {
            ToastHelper.INSTANCE.show(mainApplication, ResponseParser.INSTANCE.parseErrorMessage(error));
        }
    }

    private static boolean isExpiredToken(VolleyError error) {
        if (error == null || error.networkResponse == null) return false;
        if (error.networkResponse.statusCode == 401) return true;
        try {
            return "invalid_token".equals(ResponseParser.INSTANCE.parseErrorCode(error));
        } catch (Exception e) {
            return false;
        }
    }

    private class RefreshTokenListener implements ResponseListener<String> {
        @Override
        public void onResponse(String response) {
            mainApplication.sessionPreferences.storeTokens(response);
            List<AuthRequestResponseListener> waiting = new ArrayList<>(waitingForToken);
            waitingForToken.clear();
            for (AuthRequestResponseListener listener : waiting) {
                listener.onRestartRequest();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            waitingForToken.clear();
            mainApplication.sessionPreferences.logout();
            Intent intent = new Intent(mainApplication, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainApplication.startActivity(intent);
        }
    }
}
