/*
 * Adapts the Facebook native ad SDK to the loader base class. prepare must run first: it builds a
 * NativeAd and its load config with this loader as listener. load then starts the request, and the
 * SDK answers through onAdLoaded, onError, onAdClicked, onLoggingImpression and onMediaDownloaded.
 * A built view is stored for getAdView, and adLoadCallback hears the outcome, with resultReported
 * and failureReported gating repeated failure reports. prepare, load, isAdReady, the view-building
 * part of onAdLoaded and getAdView all synchronize on one lock. Each callback also updates the ad
 * tracker, writes logs, and emits an AdEvent when the client config enables event reporting.
 */
package app.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.AdResultSet;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.ad.providers.facebook.FacebookCdoNativeAd;
import com.calldorado.util.IntentUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.Arrays;
import java.util.Random;

/**
 * Facebook Native loader for FAN ads.
 *
 */
public class FacebookNativeLoader extends com.calldorado.ad.AdLoaderBase implements NativeAdListener {

    private final String logTag = FacebookNativeLoader.class.getSimpleName();

    /**
     * Valid only with the nativeAd it was built from, which is why prepare replaces both together.
     */
    private NativeAdBase.NativeLoadAdConfig loadConfig;
    private NativeAd nativeAd;
    /**
     * Assigned only by a successful onAdLoaded. prepare does not clear it, so until the next
     * success getAdView keeps returning the previous ad's view, or null if none has loaded yet.
     */
    private RelativeLayout adView;

    // Guards the native ad, its load config and the ad view.
    private final Object lock = new Object();
    /**
     * Set by load only when a request is allowed. onAdLoaded and onError subtract it to get the
     * duration passed to the tracker. On the forced no-fill path it keeps its earlier value, so a
     * first-ever call measures from 0.
     */
    private long requestStartTime;
    /**
     * Keeps one request from reporting a failure twice. prepare clears it for each new ad.
     */
    private boolean failureReported = false;
    /**
     * Set by onAdClicked and cleared by onLoggingImpression, so click logging and markClicked
     * happen at most once between impressions.
     */
    private boolean adClicked = false;

    public FacebookNativeLoader(Context context, AdProfileModel adProfile) {
        super(context, adProfile);
        // providerName is the first field of every AdEvent this loader emits.
        this.providerName = "facebook";
    }

    /**
     * Runs only for the first click after an impression, as gated in onAdClicked.
     */
    private void recordFacebookProvider() {
        markClicked(context, "Facebook");
    }


    /**
     * Builds a fresh native ad and its load config for the placement in adProfileModel, but does not start
     * loading. When adProfileModel.useTestPlacement(context) is true, the placement id becomes a random creative type joined
     * by '#' to the placeholder id.
     */
    @Override
    public void prepare() {
        AppLog.debug(logTag, "size = " + adProfileModel.getAdType());
        // Cleared before the new ad is built, so a failure flagged for the previous ad cannot
        // suppress this ad's failure report.
        failureReported = false;
        String placementId = adProfileModel.getAdunitID();
        if (adProfileModel.useTestPlacement(context)) {
            // For example, if the random pick is IMG_16_9_LINK, the placement id becomes
            // "IMG_16_9_LINK#YOUR_PLACEMENT_ID" and the profile's ad unit id is not used.
            placementId = randomPlacementId() + "#YOUR_PLACEMENT_ID";
        }
        // Both fields are replaced together under the lock, so load(Context) never loads one ad
        // with another ad's config.
        synchronized (lock) {
            nativeAd = new NativeAd(context, placementId);
            // withAdListener(this) sends every SDK callback for this ad to this loader; the ALL
            // flag asks the SDK to cache all media of the ad.
            loadConfig =
                    this.nativeAd
                            .buildLoadAdConfig()
                            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                            .withAdListener(this)
                            .build();
        }
    }

    @Override
    public boolean isAdReady() {
        synchronized (lock) {
            // Needs an ad built by prepare that the SDK has not invalidated; it does not consult
            // resultReported or adView.
            return (nativeAd != null && !nativeAd.isAdInvalidated());
        }
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        // Ad events are emitted only while ad event reporting is on in config. The same check guards
        // every AdEvent below.
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(new AdEvent(providerName, "ad_on_media_downloaded", null, null, adProfileModel.getAdunitID(), hashCode()));
        }
    }

    /**
     * Also called directly from load(Context) with a null ad when adProfileModel.mayRequest() is false.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        // Uses the requestStartTime that load stored before the request.
        long requestDuration = System.currentTimeMillis() - requestStartTime;

        com.calldorado.ad.AdTracker.onFailure(context, com.calldorado.ad.AdTracker.Provider.FACEBOOK, requestDuration);

        // Read once and used for both the log and the callback; a null message becomes an empty
        // string when the callback fires.
        String errorMessage = adError.getErrorMessage();

        EventLogger.log(context, "FacebookLoader", "onError()", "ad error=" + adError.getErrorMessage());
        // A no-fill is reported as ERROR_NO_FILL and skips the crash-report events. Every other
        // code, including a throw from the SDK path, is reported as ERROR_GENERIC and logged as
        // waterfall_nofill_error.
        if (AdError.NO_FILL.getErrorCode() == adError.getErrorCode()) {
            reportError(com.calldorado.ad.AdLoaderListener.AdErrorType.ERROR_NO_FILL);
        } else {
            reportError(com.calldorado.ad.AdLoaderListener.AdErrorType.ERROR_GENERIC);
            logAdError(context, adProfileModel, "waterfall_nofill_error", adProfileModel.label());
            // The Firebase event is skipped when the profile was loaded from the card list.
            if (!Arrays.asList(AdResultSet.LoadedFrom.CARD_LIST).contains(this.adProfileModel.getLoadedFrom())) {
                IntentUtil.sendFirebaseEventIfPossible(context, "waterfall_nofill_error", IntentUtil.EXTERNAL_BROADCAST_TYPE.crashlytics, this.adProfileModel == null ? "" : adProfileModel.getAdunitID());
            }
        }

        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(new AdEvent(
                    providerName,
                    "ad_failed", adError.getErrorCode(),
                    adError.getErrorMessage(),
                    adProfileModel.getAdunitID(),
                    hashCode()));
        }

        AppLog.warn(logTag, "onAdFailed errorMessage = " + errorMessage + ", errorCode = " + adError.getErrorCode());
        // ad is null when load forces a no-fill by calling this method itself.
        if (ad != null) {
            AppLog.warn(logTag, "onFailedToReceiveAd ad getPlacementId = " + ad.getPlacementId());
        }

        // Report the failure only once.
        if (!resultReported && !failureReported) {
            // resultReported is also set by onAdLoaded, so an error after a successful load is not reported.
            resultReported = true;
            // Stays set until the next prepare, so later errors for the same ad are logged but not
            // passed to the callback.
            failureReported = true;
            logAdEvent(context, adProfileModel, "ad_failed", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());
            // A throwing callback is logged here instead of propagating out of onError; the
            // empty-message branch below has no such guard.
            if (errorMessage != null) {
                try {
                    adLoadCallback.onFailed(errorMessage);
                } catch (Exception e) {
                    AppLog.warn(logTag, "onFailed callback threw " + e.getMessage());
                }
            } else {
                adLoadCallback.onFailed("");
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        long requestDuration = System.currentTimeMillis() - requestStartTime;

        com.calldorado.ad.AdTracker.onSuccess(context, com.calldorado.ad.AdTracker.Provider.FACEBOOK, requestDuration);

        EventLogger.log(context, "FacebookLoader", "onAdLoaded()", "ad succes");
        AppLog.info(logTag, "onAdLoaded  " + Thread.currentThread());

        // Logged before the ad is matched against the current request, so stale ads are logged as
        // loaded too.
        logAdEvent(context, adProfileModel, "ad_loaded", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());

        synchronized (lock) {
        // Ignore ads that don't belong to the current request.
        if (ad != nativeAd) {
            AppLog.warn(logTag, "Ad not macthing request");
            // A stale ad reaches neither adLoadCallback nor the ad_success event below.
            return;
        }
        if (ad != null) {
            AppLog.info(logTag, "ad=" + ad.toString() + ", native ad=" + nativeAd.toString());
        }
        try {

            FacebookCdoNativeAd facebookAdView;

            // Only the exact type "IMAGE" picks layout variant 0. Any other type, including null,
            // picks variant 1 and is rewritten to "VIDEO" further down.
            if ("IMAGE".equals(adProfileModel.getAdType())) {
                AppLog.debug(logTag, "IMAGE");
                facebookAdView = new FacebookCdoNativeAd(
                        context, 0);
            }
            else {
                AppLog.debug(logTag, "VIDEO");
                facebookAdView = new FacebookCdoNativeAd(
                        context, 1);
            }

            // Click zone and layout style come from the client config and are applied to the view
            // before populateAd fills it with the ad's assets.
            facebookAdView.setClickZone(CalldoradoApplication.getInstance(context).getConfigs().clientConfig().getNativeAdClickZone());
            facebookAdView.initViews(CalldoradoApplication.getInstance(context).getConfigs().clientConfig().getNativeAdLayoutStyle());
            facebookAdView.populateAd(nativeAd);
            adView = facebookAdView;
            // The height is only logged; the profile always gets height 250 and the view's own
            // width.
            int adHeight = adView.getHeight();
            AppLog.info(logTag, "adHeight from face  " + adHeight);
            adProfileModel.setWidth(facebookAdView.getMyWidth());
            adProfileModel.setHeight(250);

            // Leaves the profile's type as either "IMAGE" or "VIDEO" for later readers.
            if (!"IMAGE".equals(adProfileModel.getAdType())) {
                adProfileModel.setAdType("VIDEO");
            }
            // Set before onLoaded so a later onError for this request reports no failure.
            resultReported = true;

            // If onLoaded throws, the catch below runs, but resultReported is already true, so
            // only the ad_failed event follows, with no failure callback.
            adLoadCallback.onLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(logTag, "onAdFailed " + e.getMessage());
            if (!resultReported && !failureReported) {
                resultReported = true;
                failureReported = true;
                logAdEvent(context, adProfileModel, "ad_failed", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());
                try {
                    adLoadCallback.onFailed("Exception " + e.getMessage());
                } catch (Exception f) {
                    AppLog.warn(logTag, "onFailed callback threw " + f.getMessage());
                }
            }
            if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
                reportEvent(new AdEvent(
                        providerName,
                        "ad_failed",
                        null,
                        null,
                        adProfileModel.getAdunitID(),
                        hashCode()));
            }
            // Returning here skips the ad_success event.
            return;
        }
        }

        // Runs outside the lock and only when the view was built and onLoaded returned normally.
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(new AdEvent(
                    providerName,
                    "ad_success",
                    null,
                    null,
                    adProfileModel.getAdunitID(),
                    hashCode()));
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Tracker and onClicked are called on every click; the logging inside the check below
        // happens only once per impression.
        com.calldorado.ad.AdTracker.onClick(CalldoradoApplication.getInstance(context));

        onClicked();
        if (!adClicked) {
            AppLog.info(logTag, "onAdClicked");
            EventLogger.log(context, "FacebookLoader", "onAdClickedEvent()", "clicked on ad");
            logAdClick(context, adProfileModel, "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());
            recordFacebookProvider();
        }
        adClicked = true;

        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(new AdEvent(
                    providerName,
                    "ad_click",
                    null,
                    null,
                    adProfileModel.getAdunitID(),
                    hashCode()));
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

        AppLog.info(logTag, "onAdImpression");

        logAdEvent(context, adProfileModel, "ad_impression", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());

        // Lets the first click after this impression be logged again.
        adClicked = false;

        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(new AdEvent(
                    providerName,
                    "ad_impression",
                    null,
                    null,
                    adProfileModel.getAdunitID(),
                    hashCode()));
        }
    }

    /**
     * Picks one of the ten creative types with equal chance. prepare appends the placeholder id to it.
     */
    private String randomPlacementId() {
        final Random r = new Random();
        String[] places = new String[]{
                "IMG_16_9_APP_INSTALL",
                "IMG_16_9_LINK",
                "VID_HD_16_9_46S_APP_INSTALL",
                "VID_HD_16_9_46S_LINK",
                "VID_HD_16_9_15S_APP_INSTALL",
                "VID_HD_16_9_15S_LINK",
                "VID_HD_9_16_39S_APP_INSTALL",
                "VID_HD_9_16_39S_LINK",
                "CAROUSEL_IMG_SQUARE_APP_INSTALL",
                "CAROUSEL_IMG_SQUARE_LINK"
        };
        // nextInt(10) returns 0 to 9, so each of the ten names can be picked.
        return places[r.nextInt(places.length)];
    }

    /**
     * Starts loading the ad built by prepare. If prepare has not run, nativeAd is null and nothing is
     * requested. When adProfileModel.mayRequest() is false, no request is made and a no-fill goes
     * through onError.
     */
    @Override
    public void load(Context context) {
        // The whole request runs under the lock, so prepare cannot swap nativeAd and loadConfig
        // mid-request. The tracker and EventLogger here use the context parameter, while onError
        // uses the loader's own context.
        synchronized (lock) {
            if (adProfileModel.mayRequest()) {
                // The start time and the tracker request are recorded even when nativeAd is null
                // and no request follows.
                requestStartTime = System.currentTimeMillis();
                com.calldorado.ad.AdTracker.onRequest(context, com.calldorado.ad.AdTracker.Provider.FACEBOOK);

                if (nativeAd != null) {
                    EventLogger.log(context, "FacebookLoader", "requestAd()", "start request");

                    try {
                        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
                            reportEvent(new AdEvent(
                                    providerName,
                                    "ad_requested",
                                    null,
                                    null,
                                    adProfileModel.getAdunitID(),
                                    hashCode()));
                        }

                        // Results arrive on the listener set in prepare, not here.
                        nativeAd.loadAd(loadConfig);
                    } catch (SecurityException e) {
                        // This branch checks only resultReported and sets it; the generic branch
                        // below checks failureReported and adLoadCallback instead.
                        e.printStackTrace();
                        AppLog.debug(logTag, "onAdFailed " + e.getMessage());
                        if (!resultReported) {
                            resultReported = true;
                            logAdEvent(context, adProfileModel, "ad_failed", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());
                            adLoadCallback.onFailed(e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.debug(logTag, "onAdFailed " + e.getMessage());
                        if (adLoadCallback != null && !failureReported) {
                            logAdEvent(context, adProfileModel, "ad_failed", "facebook", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.label());
                            adLoadCallback.onFailed(e.getMessage());
                            failureReported = true;
                        }
                    }
                }
            } else {
                // The no-fill error code routes onError to ERROR_NO_FILL with a null ad.
                onError(null, new AdLoadError(AdError.NO_FILL.getErrorCode(), "Forced no fill"));
            }
        }
    }

    @Override
    public ViewGroup getAdView() {
        // Prevent asynchronous modifications while this method executes.
        synchronized (lock) {
            return adView;
        }
    }
}
