package com.calsanix.quavevia.component;

import android.app.Application;

import com.calsanix.quavevia.binding.AccountManager;

/**
 * The components the screens share, made at start by the application.
 */
public class AppComponents {
    private AuthenticationModule authenticationModule;

    public AppComponents() {
        this(new AuthenticationModule(null));
    }

    public AppComponents(AuthenticationModule authenticationModule) {
        this.authenticationModule = authenticationModule;
    }

    /**
     * Loads the accounts, so the screens find them when they start.
     */
    public void init(Application application) {
        AccountManager.getInstance(application);
    }

    public AuthenticationModule getAuthenticationModule() {
        return authenticationModule;
    }

    public void setAuthenticationModule(AuthenticationModule authenticationModule) {
        this.authenticationModule = authenticationModule;
    }
}
