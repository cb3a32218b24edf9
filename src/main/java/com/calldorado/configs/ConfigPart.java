package com.calldorado.configs;

import android.content.SharedPreferences;

/** A part of {@link Configs}: its values live in the configs preferences, one key each. */
abstract class ConfigPart {
    protected final SharedPreferences prefs;

    ConfigPart(SharedPreferences prefs) {
        this.prefs = prefs;
    }
}
