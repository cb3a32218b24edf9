// Stand-in for the AppLovin MAX SDK (not served here): an ad view. A load answers on the main thread through its listener:
// an ad unit id "fail:<code>" gets that error code (204 = no fill), any other id a filled ad.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.startsWith("fail:")) {
                int code = Integer.parseInt(adUnitId.substring(5));
                listener.onAdLoadFailed(adUnitId, new MaxError() {
                    public int getCode() {
                        return code;
                    }

                    public String getMessage() {
                        return code == 204 ? "No fill" : "Error " + code;
                    }
                });
                return;
            }
            MaxAd ad = () -> adUnitId;
            TextView text = new TextView(getContext());
            text.setText("Ad " + adUnitId);
            text.setOnClickListener(v -> listener.onAdClicked(ad));
            removeAllViews();
            addView(text);
            listener.onAdLoaded(ad);
            listener.onAdDisplayed(ad);
        });
    }
}
