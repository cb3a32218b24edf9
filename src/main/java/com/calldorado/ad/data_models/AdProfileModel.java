package com.calldorado.ad.data_models;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calldorado.ad.AdResultSet;

/**
 * One ad placement of the ad profile: the network, its ad unit id, the ad type ("IMAGE" or
 * "VIDEO") and the size the loaded ad was given.
 */
public class AdProfileModel {

    private final String provider;
    private final String adunitID;
    private String adType;
    private final boolean testAds;
    private final boolean mayRequest;
    private final AdResultSet.LoadedFrom loadedFrom;
    private int width;
    private int height;

    /**
     * @param testAds    ask for the network's test placements (debuggable apps only)
     * @param mayRequest false makes the loaders report a no-fill without asking the network
     */
    public AdProfileModel(String provider, String adunitID, String adType, boolean testAds, boolean mayRequest,
                          AdResultSet.LoadedFrom loadedFrom) {
        this.provider = provider;
        this.adunitID = adunitID;
        this.adType = adType;
        this.testAds = testAds;
        this.mayRequest = mayRequest;
        this.loadedFrom = loadedFrom;
    }

    public String getAdunitID() {
        return adunitID;
    }

    public String label() {
        return provider;
    }

    public String summary() {
        return " [" + provider + " " + adunitID + " " + adType + " " + width + "x" + height + "]";
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public boolean useTestPlacement(Context context) {
        return testAds && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean mayRequest() {
        return mayRequest;
    }

    public AdResultSet.LoadedFrom getLoadedFrom() {
        return loadedFrom;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
