package com.calldorado.sdk.framework;

/**
 * Marker texts and buffer sizes. INVALID_TEXT is the text of a failed read and MISSING_TEXT the
 * text of a value never read (the min and half-min sentinels of QosDefaults).
 */
final class BufferConstants {
    static final String INVALID_TEXT = "-32768";
    static final String MISSING_TEXT = "-16384";
    static final int DEFAULT_SIZE = 1024;

    private BufferConstants() {
    }
}
