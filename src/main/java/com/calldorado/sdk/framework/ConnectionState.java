package com.calldorado.sdk.framework;

/**
 * Static connection state of the QoS tests: the targets a run measures against, and whether the
 * connection changed (a NAT session is active) while a test runs. The flag is the one
 * Measurement.isConnectionChanged reads.
 */
class ConnectionState {

    /** A NAT session (connection change) began or ended. */
    static void setActive(boolean active) {
        Measurement.setConnectionChanged(active);
    }

    static boolean hasConnectionChanged() {
        return Measurement.isConnectionChanged();
    }

    /**
     * {download base URL, upload URL, server-response host} of a run: the TestParams URLs, or the
     * QosDefaults ones where one is not set. The server-response host is the QoS response URL.
     */
    static String[] buildTestArgs(TestParams params) {
        String download = isSet(params.getDownloadUrl()) ? params.getDownloadUrl() : QosDefaults.getDownloadUrl();
        String upload = isSet(params.getUploadUrl()) ? params.getUploadUrl() : QosDefaults.getUploadUrl();
        String host = isSet(params.getQosResponseUrl()) ? params.getQosResponseUrl() : QosDefaults.getServerHost();
        return new String[]{download, upload, host};
    }

    private static boolean isSet(String url) {
        return url != null && !url.isEmpty();
    }
}
