/*
 * Receives Google Mobile Ads callbacks for one loader and turns them into that loader's logging,
 * tracking and error reporting under the dfp_open_bidding tag. Each callback reads the loader's
 * adProfileModel and uses an empty string for the unit ID and label when that model is null. It
 * also sends an AdEvent whenever the client config enables ad event reporting. Load results go to
 * loader.tracker, and failures also go to loader.reportError. The closed flag ties the display
 * callbacks together in order: onAdClosed sets it and onAdImpression clears it.
 */
package app.ads

import android.content.Context
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.AdLoaderBase
import com.calldorado.ad.AdLoaderListener
import com.calldorado.util.IntentUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class DfpAdListener(private var context: Context, private var loader: AdLoaderBase) : AdListener() {
    /**
     * Remembers that onAdClosed has already run; cleared again on onAdImpression.
     * While set, the click, open and close handlers skip their logging.
     */
    private var closed = false

    /**
     * The logTag is the simpleName of this class
     */
    private val logTag = DfpAdListener::class.simpleName

    /**
     * Only for an AdMobLoader is the loader's view cast to AdView, to log the mediation adapter
     * that served the ad; when responseInfo is null the log shows null.
     */
    override fun onAdLoaded() {
        if (loader is AdMobLoader) {
            AppLog.log(loader::class.java.simpleName, "onAdLoded: ${(loader.getAdView() as AdView)
                    .responseInfo?.mediationAdapterClassName}")
        }
        AppLog.log(loader::class.java.simpleName, "onAdLoaded: ")
        loader.logAdEvent(context, loader.adProfileModel, "ad_loaded", "dfp_open_bidding",
                if (loader.adProfileModel == null) "" else loader.adProfileModel.adunitID,
                if (loader.adProfileModel == null) "" else loader.adProfileModel.label())
        DebugLog.log(context, "onAdLoaded")

        // This marks the load as a success on the loader's tracker; onAdFailedToLoad calls the
        // matching onFailed.
        loader.tracker.onLoaded()
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_success", null, null,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        AppLog.log(loader::class.java.simpleName, "onAdFailedToLoad: " + adError.message)
        /*
            Waterfall error logging
         */
        val responseInfo = adError.responseInfo
        // Each adapter in the mediation waterfall is logged with its own error message, so a
        // failure can be traced to each network; the loop is skipped when the response info or its
        // adapter list is missing.
        val adapterResponses = responseInfo?.adapterResponses
        if (responseInfo != null && adapterResponses != null) {
            for (adapterResponse in adapterResponses) {
                AppLog.log(loader::class.java.simpleName, "onAdFailedToLoad: Adapter = " + adapterResponse.adapterClassName + ", error = " + adapterResponse.adError?.message)
            }
        }
        // Only no fill counts as no fill; every other code also sends the waterfall_nofill_error log
        // and broadcast.
        if (AdRequest.ERROR_CODE_NO_FILL == adError.code) {
            loader.reportError(AdLoaderListener.AdErrorType.ERROR_NO_FILL)
        } else {
            loader.reportError(AdLoaderListener.AdErrorType.ERROR_GENERIC)

            loader.logAdError(context, loader.adProfileModel, "waterfall_nofill_error",
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.label())
            val waterfallError = "waterfall_nofill_error"
            IntentUtil.sendFirebaseEventIfPossible(context,
                    waterfallError,
                    IntentUtil.EXTERNAL_BROADCAST_TYPE.crashlytics,
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.adunitID)
        }
        // These steps run for every error code. A no-fill therefore reports ERROR_NO_FILL and
        // still reaches the ad_failed log, the debug line with the raw response info,
        // tracker.onFailed and the reported event with the code and message. Any other code first
        // adds ERROR_GENERIC and the waterfall_nofill_error log and broadcast.
        loader.logAdEvent(context, loader.adProfileModel, "ad_failed", "dfp_open_bidding",
                if (loader.adProfileModel == null) "" else loader.adProfileModel.adunitID,
                if (loader.adProfileModel == null) "" else loader.adProfileModel.label())
        DebugLog.log(context, "onAdFailedToLoad#${adError.code}#${adError.responseInfo}")

        loader.tracker.onFailed(adError.message)
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_failed", adError.code, adError.message,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
    }

    /**
     * The ad_click event is sent whatever closed holds; after a close, only the logs and
     * markClicked are skipped.
     */
    override fun onAdClicked() {
        if (!closed) {
            AppLog.log(loader::class.java.simpleName, "onAdClicked  " + Thread.currentThread())
            loader.logAdClick(context, loader.adProfileModel, "dfp_open_bidding",
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.adunitID,
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.label())

            loader.markClicked(context, "dfp_open_bidding")
            DebugLog.log(context, "onAdClicked")
        }
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_click", null, null,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
    }

    /**
     * An open counts as a click: when not closed it calls onAdClicked, so with reporting enabled a
     * single open sends both an ad_click and an ad_opened event.
     */
    override fun onAdOpened() {
        if (!closed) {
            AppLog.log(loader::class.java.simpleName, "onAdOpened  " + Thread.currentThread())
            DebugLog.log(context, "onAdOpened")
            onAdClicked()
        }
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_opened", null, null,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
    }

    /**
     * closed is set only at the end, so the first close is still logged; any later close before
     * the next impression only reports its event.
     */
    override fun onAdClosed() {
        if (!closed) {
            AppLog.log(loader::class.java.simpleName, "onAdClosed  " + Thread.currentThread())
            loader.logAdEvent(context, loader.adProfileModel, "ad_closed", "dfp_open_bidding",
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.adunitID,
                    if (loader.adProfileModel == null) "" else loader.adProfileModel.label())
            DebugLog.log(context, "onAdClosed")
        }
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_closed", null, null,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
        closed = true
    }

    /**
     * The profile summary, when there is one, is added straight after the thread name, and
     * clearing closed turns click, open and close logging back on for this display.
     */
    override fun onAdImpression() {
        AppLog.log(loader::class.java.simpleName, "onAdImpression  " + Thread.currentThread() + (if (loader.adProfileModel == null) "" else loader.adProfileModel.summary()))
        DebugLog.log(context, "onAdImpression")
        closed = false
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            loader.reportEvent(AdEvent("dfp_open_bidding", "ad_impression", null, null,
                    loader.defaultAdUnitId(), loader.hashCode()))
        }
    }
}
