package com.calldorado.sdk.framework;

/**
 * The location list that FrameworkState keeps (setLocationList/getLocationList); nothing in the
 * framework fills or reads it yet.
 */
/*package*/ final class LocationProvider {
}
