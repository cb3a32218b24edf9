package com.calldorado.sdk.framework;

/**
 * Sizes and time units shared by the I/O helpers, the waits in QosDefaults and the database size
 * limits.
 */
/*package*/ final class BufferConstants {

    /**
     * One second; the short and long waits are multiples of it.
     */
    static final long BASE_INTERVAL = 1000L;
    /**
     * Bytes read or copied per pass.
     */
    static final int BUFFER_SIZE = 8192;
    /**
     * One megabyte, the unit of the database size limits.
     */
    static final long limitUnitBytes = 1024L * 1024L;

    private BufferConstants() {
    }
}
