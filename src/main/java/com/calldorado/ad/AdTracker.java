package com.calldorado.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.CalldoradoApplication;

import app.ads.AppLog;

/**
 * Ad request timing and clicks. The static calls count requests, successes and failures per
 * provider, with the last request's duration, in the SharedPreferences {@link #PREFS}. An instance
 * belongs to one loader and passes its result on to the loader's callback once.
 */
public class AdTracker {
    private static final String TAG = AdTracker.class.getSimpleName();
    public static final String PREFS = "cdo_ad_tracker";

    private static long lastClickTime;

    public enum Provider {
        FACEBOOK
    }

    private final AdLoaderBase loader;

    AdTracker(AdLoaderBase loader) {
        this.loader = loader;
    }

    public void onLoaded() {
        if (!loader.resultReported && loader.adLoadCallback != null) {
            loader.resultReported = true;
            loader.adLoadCallback.onLoaded();
        }
    }

    public void onFailed(String errorMessage) {
        if (!loader.resultReported && loader.adLoadCallback != null) {
            loader.resultReported = true;
            loader.adLoadCallback.onFailed(errorMessage);
        }
    }

    public static void onRequest(Context context, Provider provider) {
        count(context, provider, "requests", -1);
    }

    public static void onSuccess(Context context, Provider provider, long durationMs) {
        count(context, provider, "success", durationMs);
    }

    public static void onFailure(Context context, Provider provider, long durationMs) {
        count(context, provider, "failed", durationMs);
    }

    public static void onClick(CalldoradoApplication application) {
        lastClickTime = System.currentTimeMillis();
        AppLog.debug(TAG, "ad clicked at " + lastClickTime);
    }

    private static void count(Context context, Provider provider, String what, long durationMs) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = provider.name().toLowerCase() + "_" + what;
        SharedPreferences.Editor editor = prefs.edit().putInt(key, prefs.getInt(key, 0) + 1);
        if (durationMs >= 0) {
            editor.putLong(provider.name().toLowerCase() + "_last_ms", durationMs);
        }
        editor.apply();
        AppLog.debug(TAG, key + (durationMs >= 0 ? " after " + durationMs + " ms" : ""));
    }
}
