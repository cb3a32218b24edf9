package com.jalralin.internal;

/**
 * Internal storage of the data partition.
 */
public class StorageInfo extends Snapshot {
    public long TotalBytes;
    public long FreeBytes;
}
