package app.ads;

/**
 * The result of one interstitial load.
 */
public interface InterstitialListener {

    void onLoaded(String instanceId);

    void onFailed(String instanceId, String errorMessage);
}
