package com.calldorado.sdk.framework;

/**
 * Support of a Wi-Fi band, as WifiManagerHelper.getBandSupportCode lists it per band.
 */
final class WifiBandInfo {

    private WifiBandInfo() {
    }

    enum SupportState {
        NOT_PERFORMED(-1), UNSUPPORTED(0), SUPPORTED(1);

        private final int code;

        SupportState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
