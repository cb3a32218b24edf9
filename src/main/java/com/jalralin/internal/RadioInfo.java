package com.jalralin.internal;

/**
 * The active data connection and, on mobile, the carrier and radio generation.
 */
public class RadioInfo extends Snapshot {
    public NetworkType ConnectionType = NetworkType.Unknown;
    /** Null when not on mobile data or when the generation is not known. */
    public NetworkGeneration Generation;
    public String OperatorName = "";
    public String OperatorCode = "";
    public boolean Roaming;
}
