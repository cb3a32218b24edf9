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
public class FacebookNativeLoader extends com.calldorado.ad.BTZ implements NativeAdListener {

    private final String logTag = FacebookNativeLoader.class.getSimpleName();

    private NativeAdBase.NativeLoadAdConfig loadConfig;
    private NativeAd nativeAd;
    private RelativeLayout adView;

    // Guards the native ad, its load config and the ad view.
    private final Object lock = new Object();
    /**
     * Set when a request starts. Both onError and onAdLoaded subtract it from the current time to
     * get the request duration.
     */
    private long requestStartTime;
    /**
     * Keeps one request from reporting a failure twice. hiI clears it for each new ad.
     */
    private boolean failureReported = false;
    /**
     * True from a reported click until the next impression, so repeated clicks on one impression
     * are reported once.
     */
    private boolean adClicked = false;

    public FacebookNativeLoader(Context context, AdProfileModel adProfile) {
        super(context, adProfile);
        // Every AdEvent this loader emits is tagged with this provider name.
        this.Uoy = "facebook";
    }

    private void recordFacebookProvider() {
        H4z(OPt, "Facebook");
    }


    /**
     * Builds a fresh native ad and its load config for the placement in nqu, but does not start
     * loading. When nqu.BTZ(OPt) is true, the placement id becomes a random creative type joined
     * by '#' to the placeholder id.
     */
    @Override
    public void hiI() {
        AppLog.debug(logTag, "size = " + nqu.BTZ());
        // Cleared so the new request can report its own failure once.
        failureReported = false;
        String placementId = nqu.H4z();
        if (nqu.BTZ(OPt)) {
            placementId = randomPlacementId() + "#YOUR_PLACEMENT_ID";
        }
        // Both fields are replaced together under the lock, so BTZ(Context) never loads one ad
        // with another ad's config.
        synchronized (lock) {
            nativeAd = new NativeAd(OPt, placementId);
            // ALL asks the SDK to cache every media asset. All callbacks come back to this object.
            loadConfig =
                    this.nativeAd
                            .buildLoadAdConfig()
                            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                            .withAdListener(this)
                            .build();
        }
    }

    /**
     * True only while an ad exists and the SDK has not invalidated it, so an expired ad reads as
     * unavailable.
     */
    @Override
    public boolean eaL() {
        return (nativeAd != null && !nativeAd.isAdInvalidated());
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        // Ad events are emitted only while the Jsu flag in config is on. The same check guards
        // every AdEvent below.
        if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            BTZ(new AdEvent(Uoy, "ad_on_media_downloaded", null, null, nqu.H4z(), hashCode()));
        }
    }

    /**
     * Also called directly from BTZ(Context) with a null ad when nqu.tEy() is false.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        long requestDuration = System.currentTimeMillis() - requestStartTime;

        com.calldorado.ad.GbS.H4z(OPt, com.calldorado.ad.GbS.H4z.FACEBOOK, requestDuration);

        String errorMessage = adError.getErrorMessage();

        EventLogger.log(OPt, "FacebookLoader", "onError()", "ad error=" + adError.getErrorMessage());
        // No fill skips the waterfall error. Any other code logs waterfall_nofill_error and sends
        // it to Firebase unless the request came from the card list.
        if (AdError.NO_FILL.getErrorCode() == adError.getErrorCode()) {
            BTZ(com.calldorado.ad.yz5.Ue9.ERROR_NO_FILL);
        } else {
            BTZ(com.calldorado.ad.yz5.Ue9.ERROR_GENERIC);
            BTZ(OPt, nqu, "waterfall_nofill_error", nqu.CaH());
            if (!Arrays.asList(AdResultSet.LoadedFrom.CARD_LIST).contains(this.nqu.eaL())) {
                IntentUtil.sendFirebaseEventIfPossible(OPt, "waterfall_nofill_error", IntentUtil.EXTERNAL_BROADCAST_TYPE.crashlytics, this.nqu == null ? "" : nqu.H4z());
            }
        }

        if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            BTZ(new AdEvent(
                    Uoy,
                    "ad_failed", adError.getErrorCode(),
                    adError.getErrorMessage(),
                    nqu.H4z(),
                    hashCode()));
        }

        AppLog.warn(logTag, "onAdFailed errorMessage = " + errorMessage + ", errorCode = " + adError.getErrorCode());
        // ad is null on the forced no-fill path.
        if (ad != null) {
            AppLog.warn(logTag, "onFailedToReceiveAd ad getPlacementId = " + ad.getPlacementId());
        }

        // Report the failure only once.
        if (!PrK && !failureReported) {
            // PrK is also set by onAdLoaded, so an error after a successful load is not reported.
            PrK = true;
            failureReported = true;
            BTZ(OPt, nqu, "ad_failed", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());
            if (errorMessage != null) {
                try {
                    yz5_2.BTZ(errorMessage);
                } catch (Exception e) {

                }
            } else {
                // A null SDK message is passed on as an empty string.
                yz5_2.BTZ("");
            }
        }
    }

    /**
     * Builds the ad view from the loaded ad and reports success. An exception while building the
     * view is reported like a load failure.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        long requestDuration = System.currentTimeMillis() - requestStartTime;

        com.calldorado.ad.GbS.BTZ(OPt, com.calldorado.ad.GbS.H4z.FACEBOOK, requestDuration);

        EventLogger.log(OPt, "FacebookLoader", "onAdLoaded()", "ad succes");
        AppLog.info(logTag, "onAdLoaded  " + Thread.currentThread());

        // Logged before the ownership check below, so a stale ad is still counted as loaded.
        BTZ(OPt, nqu, "ad_loaded", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());

        // Ignore ads that don't belong to the current request.
        if (ad != nativeAd) {
            AppLog.warn(logTag, "Ad not macthing request");
            return;
        }
        if (ad != null) {
            AppLog.info(logTag, "ad=" + ad.toString() + ", native ad=" + nativeAd.toString());
        }
        try {

            FacebookCdoNativeAd facebookAdView;

            // Any type other than IMAGE takes the VIDEO branch.
            if ("IMAGE".equals(nqu.BTZ())) {
                AppLog.debug(logTag, "IMAGE");
                facebookAdView = new FacebookCdoNativeAd(
                        OPt, 0);
            }
            else {
                AppLog.debug(logTag, "VIDEO");
                facebookAdView = new FacebookCdoNativeAd(
                        OPt, 1);
            }

            facebookAdView.setClickZone(CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().PrK());
            facebookAdView.initViews(CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().hiI());
            facebookAdView.populateAd(nativeAd);
            adView = facebookAdView;
            // The new view has not been laid out yet, so this height is 0 and is only logged.
            int adHeight = adView.getHeight();
            AppLog.info(logTag, "adHeight from face  " + adHeight);
            nqu.Ue9(facebookAdView.getMyWidth());
            nqu.BTZ(250);

            // Stores VIDEO for every non-IMAGE type so the stored type matches the layout chosen
            // above.
            if (!"IMAGE".equals(nqu.BTZ())) {
                nqu.BTZ("VIDEO");
            }
            // Set before notifying, so a later onError cannot report a failure for this request.
            PrK = true;

            yz5_2.BTZ();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(logTag, "onAdFailed " + e.getMessage());
            // Same once-only guard as in onError.
            if (!PrK && !failureReported) {
                PrK = true;
                failureReported = true;
                BTZ(OPt, nqu, "ad_failed", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());
                try {
                    yz5_2.BTZ("Exception " + e.getMessage());
                } catch (Exception f) {

                }
            }
            if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
                BTZ(new AdEvent(
                        Uoy,
                        "ad_failed",
                        null,
                        null,
                        nqu.H4z(),
                        hashCode()));
            }
        }

        if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            BTZ(new AdEvent(
                    Uoy,
                    "ad_success",
                    null,
                    null,
                    nqu.H4z(),
                    hashCode()));
        }
    }

    /**
     * A click is reported once per impression. onLoggingImpression clears adClicked.
     */
    @Override
    public void onAdClicked(Ad ad) {
        com.calldorado.ad.GbS.BTZ(CalldoradoApplication.getInstance(OPt));

        H4z();
        if (!adClicked) {
            AppLog.info(logTag, "onAdClicked");
            EventLogger.log(OPt, "FacebookLoader", "onAdClickedEvent()", "clicked on ad");
            BTZ(OPt, nqu, "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());
            recordFacebookProvider();
        }
        adClicked = true;

        if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            BTZ(new AdEvent(
                    Uoy,
                    "ad_click",
                    null,
                    null,
                    nqu.H4z(),
                    hashCode()));
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

        AppLog.info(logTag, "onAdImpression");

        BTZ(OPt, nqu, "ad_impression", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());

        // Re-arms click reporting for the new impression.
        adClicked = false;

        if (CalldoradoApplication.getInstance(OPt).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            BTZ(new AdEvent(
                    Uoy,
                    "ad_impression",
                    null,
                    null,
                    nqu.H4z(),
                    hashCode()));
        }
    }

    /**
     * Picks one of the ten creative types with equal chance. hiI appends the placeholder id to it.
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
        return places[r.nextInt(places.length)];
    }

    /**
     * Starts loading the ad built by hiI. If hiI has not run, nativeAd is null and nothing is
     * requested. When nqu.tEy() is false, no request is made and a no-fill with code 9001 goes
     * through onError.
     */
    @Override
    public void BTZ(Context context) {
        synchronized (lock) {
            if (nqu.tEy()) {
                // Taken before loadAd so both callbacks measure the whole request.
                requestStartTime = System.currentTimeMillis();
                com.calldorado.ad.GbS.GbS(context, com.calldorado.ad.GbS.H4z.FACEBOOK);

                if (nativeAd != null) {
                    EventLogger.log(context, "FacebookLoader", "requestAd()", "start request");

                    try {
                        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
                            BTZ(new AdEvent(
                                    Uoy,
                                    "ad_requested",
                                    null,
                                    null,
                                    nqu.H4z(),
                                    hashCode()));
                        }

                        // Results arrive on the listener set in hiI, not here.
                        nativeAd.loadAd(loadConfig);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        AppLog.debug(logTag, "onAdFailed " + e.getMessage());
                        if (!PrK) {
                            PrK = true;
                            BTZ(context, nqu, "ad_failed", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());
                            yz5_2.BTZ(e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.debug(logTag, "onAdFailed " + e.getMessage());
                        // Reported only when a callback holder exists, and at most once per
                        // request.
                        if (yz5_2 != null && !failureReported) {
                            BTZ(context, nqu, "ad_failed", "facebook", nqu == null ? "" : nqu.H4z(), nqu.CaH());
                            yz5_2.BTZ(e.getMessage());
                            failureReported = true;
                        }
                    }
                }
            } else {
                onError(null, new AdLoadError(9001, "Forced no fill"));
            }
        }
    }

    /**
     * Returns the view built by onAdLoaded, or null until a load succeeds.
     */
    @Override
    public ViewGroup yz5() {
        // Prevent asynchronous modifications while this method executes.
        synchronized (lock) {
            return adView;
        }
    }
}
