package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads one Google interstitial; the instance id is its ad unit id.
 */
public class InterstitialLoader {
    private static final String TAG = InterstitialLoader.class.getSimpleName();

    private final Context context;
    private final String instanceId;
    private final InterstitialListener listener;
    private InterstitialAd interstitialAd;

    public InterstitialLoader(Context context, String instanceId, InterstitialListener listener) {
        this.context = context;
        this.instanceId = instanceId;
        this.listener = listener;
    }

    public void load() {
        InterstitialAd.load(context, instanceId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                AppLog.debug(TAG, "loaded " + instanceId);
                listener.onLoaded(instanceId);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AppLog.debug(TAG, "failed " + instanceId + ": " + error.getMessage());
                listener.onFailed(instanceId, error.getMessage());
            }
        });
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
