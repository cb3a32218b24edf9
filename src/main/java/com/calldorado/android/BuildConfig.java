package com.calldorado.android;

/** Build values, as the Android build would generate them. */
public final class BuildConfig {
    /** The insight library's configuration: a JSON object (see com.jalralin.InsightConfig); {} keeps its defaults. */
    public static final String INSIGHT_CONFIG = "{}";
}
