package app.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.calldorado.ad.AdLoaderBase;
import com.calldorado.ad.data_models.AdProfileModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Loads one Google Ad Manager banner into an AdView; a {@link DfpAdListener} takes its callbacks.
 */
public class AdMobLoader extends AdLoaderBase {

    private AdView adView;

    public AdMobLoader(Context context, AdProfileModel adProfileModel) {
        super(context, adProfileModel);
        this.providerName = "dfp_open_bidding";
    }

    @Override
    public boolean isAdReady() {
        return adView != null && adView.getResponseInfo() != null;
    }

    @Override
    public void load(Context context) {
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adProfileModel.getAdunitID());
        adView.setAdListener(new DfpAdListener(context, this));
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public ViewGroup getAdView() {
        return adView;
    }
}
