package com.calldorado.sdk.framework;

/**
 * Outcome of a QoS test (server response, throughput, ping, traceroute, video). The code is the
 * value stored in the result rows; getCode, getValue and getRepNumber all return it.
 */
enum TestStatus {
    COMPLETED(0),
    ERROR(1),
    TIMEOUT(2),
    NOT_PERFORMED(3),
    UNKNOWN_STATUS(4),
    CONNECTION_CHANGED(5),
    DNS_ERROR(6),
    SOCKET_OPEN_FAILURE(7),
    SEND_PACKET_ERROR(8),
    READ_PACKET_TIMEOUT(9),
    READ_PACKET_ERROR(10),
    ERROR_RETRIEVING_BYTECOUNT(11),
    TRACEROUTE_TTL_EXCEEDED(12),
    VIDEO_CONNECTIVITY_CHANGE(13),
    RENDERER_ERROR(14),
    UNABLE_TO_START(15),
    READ_EXCEPTION(16),
    UNABLE_TO_EXTRACT_URL(17),
    UNABLE_TO_EXTRACT_METADATA(18),
    REMOTE_CONNECTION_FAILURE(19),
    MEDIA_INVALID_STATE(20),
    EXOPLAYER_TIMEOUT(21),
    EXOPLAYER_DRM_ERROR(22),
    EXOPLAYER_BEHIND_WINDOW(23),
    EXOPLAYER_AUDIO_ERROR(24),
    CONNECTIVITY_ISSUE(25),
    API_RUNTIME_ERROR(26);

    private final int code;

    TestStatus(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    int getValue() {
        return code;
    }

    int getRepNumber() {
        return code;
    }
}
