package app.ads;

/**
 * One ad event for the ad event report: what happened to which loader's request.
 */
public class AdEvent {
    public final String provider;
    public final String event;
    public final Integer errorCode;
    public final String errorMessage;
    public final String adUnitId;
    public final int loaderHash;

    public AdEvent(String provider, String event, Integer errorCode, String errorMessage, String adUnitId, int loaderHash) {
        this.provider = provider;
        this.event = event;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.adUnitId = adUnitId;
        this.loaderHash = loaderHash;
    }

    @Override
    public String toString() {
        return provider + " " + event + " code=" + errorCode + " message=" + errorMessage + " adUnit=" + adUnitId + " loader=" + loaderHash;
    }
}
