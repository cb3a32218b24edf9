package app.ads;

import com.facebook.ads.AdError;

/**
 * An ad error that a loader makes itself, without the network.
 */
public class AdLoadError extends AdError {

    public AdLoadError(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
