package com.calldorado;

import android.content.Context;

import app.ads.PhoneNumberProvider;

import com.calldorado.configs.Configs;
import com.calldorado.ui.aftercall.AftercallManager;

/**
 * The SDK's app-level instance holder: one per process, reached through {@link #getInstance}.
 * It holds the configs that the ads, blocking, settings and UI files share.
 */
public class CalldoradoApplication {
    private static CalldoradoApplication instance;

    private final Context context;
    private final Configs configs;
    private final Components components;
    private final AftercallManager aftercallManager = new AftercallManager();
    private final PhoneNumberProvider phoneNumberProvider;
    private final ThirdPartyLibraries thirdPartyLibraries;

    private CalldoradoApplication(Context context) {
        this.context = context;
        this.configs = new Configs(context);
        this.components = new Components(context);
        this.phoneNumberProvider = new PhoneNumberProvider(context);
        this.thirdPartyLibraries = new ThirdPartyLibraries(context, configs);
    }

    /** The instance of the application context; a process has one, so it has one instance. */
    public static synchronized CalldoradoApplication getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new CalldoradoApplication(applicationContext);
        }
        return instance;
    }

    public Configs getConfigs() {
        return configs;
    }

    public ThirdPartyLibraries getThirdPartyLibraries() {
        return thirdPartyLibraries;
    }

    /**
     * True when the second (newer) opt-in flow is in use, so the opt-in flag of that flow counts.
     */
    public boolean isNewOptInFlow() {
        return context.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("newOptInFlow", false);
    }

    public Components getComponents() {
        return components;
    }

    public AftercallManager getAftercallManager() {
        return aftercallManager;
    }

    public PhoneNumberProvider getPhoneNumberProvider() {
        return phoneNumberProvider;
    }
}
