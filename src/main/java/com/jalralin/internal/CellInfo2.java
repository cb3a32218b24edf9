package com.jalralin.internal;

/**
 * The serving cell of a radio sample.
 */
public class CellInfo2 extends Snapshot {
    public int CellId = -1;
    public int AreaCode = -1;
    public int SignalDbm = Integer.MIN_VALUE;
}
