// Stand-in for the AppLovin MAX SDK (not served here): the ad formats a view can show.
package com.applovin.mediation;

public enum MaxAdFormat {
    MREC
}
