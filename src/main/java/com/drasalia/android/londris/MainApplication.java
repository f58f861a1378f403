package com.drasalia.android.londris;

import android.app.Application;

import com.drasalia.android.londris.util.SessionPreferences;
import com.drasalia.android.londris.util.UserPreferences;
import com.drasalia.android.londris.webservice.WebService;

/**
 * Holds the app's one WebService, both preference stores and the flags that the order screens
 * share. Written in Java so that Kotlin reads it both as MainApplication.instance and
 * MainApplication.getInstance().
 */
public class MainApplication extends Application {

    public static MainApplication instance;

    public SessionPreferences sessionPreferences;
    public UserPreferences userPreferences;
    public WebService webService;

    /** Set from the location configuration: the location pays with washcoins. */
    public boolean walletEnabled;
    /** A washcoin package is being bought. */
    public boolean isWalletTopUp;
    /** The washcoin package is bought to pay a cart. */
    public boolean isCartOrder;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sessionPreferences = new SessionPreferences(this);
        userPreferences = new UserPreferences(this);
        webService = new WebService(this, sessionPreferences);
    }
}
