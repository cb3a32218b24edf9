package com.calldorado.ad;

/**
 * Where a loaded ad is shown.
 */
public class AdResultSet {

    public enum LoadedFrom {
        CARD_LIST
    }
}
