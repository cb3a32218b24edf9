package com.calldorado.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.calldorado.ad.data_models.AdProfileModel;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdEvent;
import app.ads.AppLog;

/**
 * Base of the loaders of one ad network: prepares and loads one ad for an ad profile, hands back
 * its view and reports the result once to {@link #adLoadCallback}. Load stats are counted per
 * event name in the SharedPreferences {@link #STATS_PREFS}.
 */
public abstract class AdLoaderBase {

    public static final String STATS_PREFS = "cdo_ad_stats";

    protected Context context;
    public final AdProfileModel adProfileModel;
    /** Provider name each reported AdEvent is tagged with. */
    protected String providerName;
    /** Set once the request's result (loaded or failed) has been reported. */
    protected boolean resultReported;
    protected AdLoaderListener adLoadCallback;
    /** Reports this loader's result to adLoadCallback once. */
    public final AdTracker tracker = new AdTracker(this);

    private AdLoaderListener.AdErrorType errorType;
    private final List<AdEvent> reportedEvents = new ArrayList<>();

    public AdLoaderBase(Context context, AdProfileModel adProfileModel) {
        this.context = context;
        this.adProfileModel = adProfileModel;
    }

    public void setAdLoadCallback(AdLoaderListener adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }

    /** Builds what the next load needs without starting it. */
    public void prepare() {
    }

    public abstract boolean isAdReady();

    public abstract void load(Context context);

    public abstract ViewGroup getAdView();

    public String defaultAdUnitId() {
        return adProfileModel == null ? null : adProfileModel.getAdunitID();
    }

    /** Keeps the time of the last click on this loader's ad. */
    public void onClicked() {
        stats(context).edit().putLong("last_click_time", System.currentTimeMillis()).apply();
    }

    /** Keeps the provider of the last clicked ad. */
    public void markClicked(Context context, String provider) {
        stats(context).edit().putString("last_clicked_provider", provider).apply();
    }

    public void reportError(AdLoaderListener.AdErrorType errorType) {
        AppLog.debug(getClass().getSimpleName(), "reportError " + errorType);
        this.errorType = errorType;
    }

    public AdLoaderListener.AdErrorType getErrorType() {
        return errorType;
    }

    public void reportEvent(AdEvent event) {
        AppLog.debug(getClass().getSimpleName(), "reportEvent " + event);
        reportedEvents.add(event);
    }

    public List<AdEvent> getReportedEvents() {
        return reportedEvents;
    }

    public void logAdEvent(Context context, AdProfileModel model, String event, String provider, String adUnitId, String label) {
        AppLog.debug(getClass().getSimpleName(), event + " provider=" + provider + ", adUnit=" + adUnitId + ", label=" + label);
        count(context, event);
    }

    public void logAdClick(Context context, AdProfileModel model, String provider, String adUnitId, String label) {
        logAdEvent(context, model, "ad_clicked", provider, adUnitId, label);
    }

    public void logAdError(Context context, AdProfileModel model, String event, String label) {
        logAdEvent(context, model, event, null, defaultAdUnitId(), label);
    }

    private static SharedPreferences stats(Context context) {
        return context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
    }

    private static void count(Context context, String event) {
        SharedPreferences prefs = stats(context);
        prefs.edit().putInt(event, prefs.getInt(event, 0) + 1).apply();
    }
}
