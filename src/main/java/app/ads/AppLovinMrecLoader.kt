/*
 * Loads a fixed-size MREC banner through the AppLovin MAX SDK and passes its lifecycle on to the
 * shared ad-loader base. load moves the work onto a Default-dispatcher coroutine and waits for
 * AppLovinSdkHolder to be ready. createBanner then checks the ad unit ID and SDK state and builds
 * a MaxAdView with this object as its listener. The SDK then calls the listener methods below,
 * which pass success or failure to adLoadCallback, write logs and, when the client config enables
 * ad event reporting, send an AdEvent tagged applovin_open_bidding. adView is the only state kept
 * here and is what getAdView and isAdReady read.
 */
package app.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.AdLoaderBase
import com.calldorado.ad.AdTracker
import com.calldorado.ad.data_models.AdProfileModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppLovinMrecLoader(context: Context, adProfileModel: AdProfileModel) :
        AdLoaderBase(context, adProfileModel), MaxAdViewAdListener {

    private var adView: MaxAdView? = null

    /**
     * Each failed precondition calls adLoadCallback.onFailed with its own message and returns
     * without creating a view, so adView keeps whatever value it had, which is null on a first
     * load.
     */
    private fun createBanner(context: Context) {
        if (adProfileModel.adunitID.isEmpty()) {
            adLoadCallback.onFailed("No ad unit ID for ApplovinBannerLoader")
            return
        }
        if (AppLovinSdkHolder.sdk() == null) {
            adLoadCallback.onFailed("loading with a null applovin instance")
            return
        }
        // The holder is read a second time here, and the let body runs only with a non-null
        // instance; because let is inline, the return inside it leaves createBanner itself.
        AppLovinSdkHolder.sdk()?.let { sdk ->
            if (!sdk.isInitialized) {
                adLoadCallback.onFailed("loading with an uninitialized applovin instance")
                return
            }

            // Each call builds a new view that replaces any earlier one, and the listener is set
            // before loadAd so that the load result reaches the callbacks in this class.
            adView = MaxAdView(adProfileModel.adunitID, MaxAdFormat.MREC, sdk, context)
            adView!!.setListener(this)

            // MRec's are a fixed 300x250 dp size.
            val widthPx = AppLovinSdkUtils.dpToPx(context, 300)
            // dpToPx scales by screen density, so on a screen with density 2.0 the layout is 600
            // by 500 pixels.
            val heightPx = AppLovinSdkUtils.dpToPx(context, 250)
            adView?.setLayoutParams(FrameLayout.LayoutParams(widthPx, heightPx))

            // Load the ad
            if (adView != null) adView!!.loadAd() else adLoadCallback.onFailed("Error occurred.")
        }
    }

    /**
     * This becomes true as soon as createBanner has built the view, before any load result
     * arrives; it does not wait for onAdLoaded.
     */
    override fun isAdReady(): Boolean {
        return adView != null
    }

    /**
     * A new scope is created on each call and is not kept, and createBanner runs on whichever
     * thread whenReady uses to invoke its block.
     */
    override fun load(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            AppLovinSdkHolder.whenReady(context) {
                createBanner(context)
            }
        }
    }

    override fun getAdView(): ViewGroup? {
        return adView
    }

    /**
     * The loader callback is told first and the logs follow; when ad is null, the reported unit ID
     * falls back to defaultAdUnitId.
     */
    override fun onAdLoaded(ad: MaxAd?) {
        adLoadCallback?.onLoaded()
        logAdEvent(context, adProfileModel, "ad_loaded", "applovin_open_bidding",
                adProfileModel?.adunitID, adProfileModel?.label() ?: "")
        DebugLog.log(context, "onAdLoaded")
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_success", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }

    }

    override fun onAdDisplayed(ad: MaxAd?) {
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_impression", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }

    override fun onAdHidden(ad: MaxAd?) {
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_hidden", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }

    /**
     * Clicks go through a fixed sequence: the global tracker, the base class's onClicked, the
     * click log and then markClicked; the reported event comes last and is sent only when
     * reporting is enabled.
     */
    override fun onAdClicked(ad: MaxAd?) {

        AdTracker.onClick(CalldoradoApplication.getInstance(context))
        onClicked()
        logAdClick(context, adProfileModel, "applovin_open_bidding",
                adProfileModel?.adunitID ?: "", adProfileModel?.label())

        markClicked(context, "applovin_open_bidding")
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_click", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }

    /**
     * Unlike the other callbacks, this one reports the adUnitId argument as given, with no
     * defaultAdUnitId fallback, and forwards the MaxError code and message, either of which may be
     * null.
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {

        adLoadCallback.onFailed(error?.message)
        logAdEvent(context, adProfileModel, "ad_failed", "applovin_open_bidding",
                adProfileModel?.adunitID ?: "", adProfileModel?.label())

        DebugLog.log(context, "onAdFailedToLoad#${error?.code}#${error?.message}")
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_failed", error?.code, error?.message,
                    adUnitId, hashCode()))
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_impression_failed", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }

    /**
     * Expansion and collapse are reported as ad_opened and ad_closed events, so they share event
     * names with the open and close events of other ad networks' listeners such as DfpAdListener.
     */
    override fun onAdExpanded(ad: MaxAd?) {
        DebugLog.log(context, "onAdOpened")
        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_opened", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }

    override fun onAdCollapsed(ad: MaxAd?) {

        if (CalldoradoApplication.getInstance(context).getConfigs().clientConfig().isAdEventReportingEnabled()) {
            reportEvent(AdEvent("applovin_open_bidding", "ad_closed", null, null,
                    ad?.adUnitId ?: defaultAdUnitId(), hashCode()))
        }
    }
}
