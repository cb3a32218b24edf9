package com.jalralin.internal;

/**
 * The provider of the current connection and whether the online lookup answered.
 */
public class IspInfo extends Snapshot {
    public String IspName = "";
    public String PublicIp = "";
    public boolean SuccessfulIspLookup;
}
