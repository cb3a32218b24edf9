package com.jalralin.internal;

/**
 * The link speeds of a radio sample.
 */
public class LinkInfo extends Snapshot {
    public int DownstreamKbps;
    public int UpstreamKbps;
}
