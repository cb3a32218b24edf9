// Stand-in for the Facebook Audience Network SDK (not served here). A load answers on the main
// thread through the listener in its load config: a placement id "fail:<code>" gets that error
// code (1001 = no fill), any other id a filled ad whose texts name the placement.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag { ALL }

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeLoadAdConfig buildLoadAdConfig() {
        return new NativeLoadAdConfig();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.startsWith("fail:")) {
                int code = Integer.parseInt(placementId.substring(5));
                listener.onError(this, code == 1001 ? AdError.NO_FILL : new AdError(code, "Error " + code));
                return;
            }
            loaded = true;
            listener.onMediaDownloaded(this);
            listener.onAdLoaded(this);
        });
    }

    /** Clicks on the given views reach the listener as ad clicks. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View v : clickableViews) {
            v.setOnClickListener(c -> listener.onAdClicked(this));
        }
        listener.onLoggingImpression(this);
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdInvalidated() {
        return false;
    }

    public String getAdHeadline() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getAdBodyText() {
        return loaded ? "Body of " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public static class NativeLoadAdConfig {
        private NativeAdListener listener;

        public NativeLoadAdConfig withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        public NativeLoadAdConfig withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return this;
        }
    }
}
