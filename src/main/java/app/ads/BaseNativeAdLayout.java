package app.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Base of the Google native ad layouts: initViews builds {@link #nativeAdView}, populateAd fills
 * it from a loaded ad.
 */
public abstract class BaseNativeAdLayout {

    protected Context context;
    protected NativeAdView nativeAdView;

    public BaseNativeAdLayout(Context context) {
        this.context = context;
    }

    protected abstract void initViews();

    protected abstract void populateAd(NativeAd ad);
}
