// Stand-in for Google Mobile Ads (not served here): a banner view. A load answers through its AdListener (see AdRequest).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        AdRequest.answer(adUnitId, info -> {
            responseInfo = info;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad " + adUnitId);
            text.setOnClickListener(v -> {
                adListener.onAdClicked();
                adListener.onAdOpened();
            });
            addView(text);
            adListener.onAdLoaded();
            adListener.onAdImpression();
        }, error -> {
            adListener.onAdFailedToLoad(error);
        });
    }
}
