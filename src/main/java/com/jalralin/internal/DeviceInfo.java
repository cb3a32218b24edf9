/*
 * Plain holder of device, operator and network state; strings default to empty, the status fields
 * default to their Unknown or Android values, and the two signal numbers default to -1 until set.
 */
package com.jalralin.internal;

import java.io.Serializable;

class DeviceInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = -5190069761615827465L;

    public OsType osType = OsType.Android;

    public String manufacturer = "";
    public String model = "";
    public String osVersion = "";

    public String simOperator = "";
    public String networkOperator = "";

    public NetworkType networkType = NetworkType.Unknown;
    public String networkSubtype = "";

    public ConnectionState connectionState = ConnectionState.Unknown;

    public String appVersion = "";

    public boolean roaming = false;

    public int signalLevel = -1;
    public int signalQuality = -1;

    /**
     * super.clone copies each field value as it is, and the String fields are immutable.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
