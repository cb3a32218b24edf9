package com.calldorado;

import android.content.Context;

import com.calldorado.configs.Configs;
import com.calldorado.search.Search;

/** The parts of the app that the call screens share. */
public class Components {
    private final Settings settings;

    Components(Context context) {
        settings = new Settings(context);
    }

    public Settings getSettings() {
        return settings;
    }

    /** The call screens' display settings and the search result of the current call. */
    public static class Settings {
        private final Context context;
        private Search searchResult;

        Settings(Context context) {
            this.context = context;
        }

        public boolean isDarkModeEnabled() {
            return context.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("darkMode", false);
        }

        /** The search result for the current call, or null before a search has answered. */
        public Search getSearchResult() {
            return searchResult;
        }

        public void setSearchResult(Search searchResult) {
            this.searchResult = searchResult;
        }
    }
}
