package com.calldorado.sdk.framework;

/**
 * The codes the framework stores and sends for network, radio, Wi-Fi, permission and process
 * states, one nested enum each. In every enum UNKNOWN is 0, NOT_PERFORMED (not measured) 1 and
 * ERROR (measuring failed) 2; real states follow from 3. Platform constants are mapped by the
 * from* methods; an unmapped platform value gives UNKNOWN.
 */
/*package*/ final class NetworkTypes {

    private NetworkTypes() {
    }

    enum NetworkClass {
        UNKNOWN(0), NOT_PERFORMED(1), _2G(3), _3G(4), _4G(5), _5G(6), CDMA(7), TD_SCDMA(8);

        private final int code;

        NetworkClass(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        static NetworkClass fromValue(int value) {
            for (NetworkClass c : values()) {
                if (c.code == value) return c;
            }
            return UNKNOWN;
        }

        static NetworkClass fromTechnology(RadioNetworkType technology) {
            if (technology == null) return UNKNOWN;
            switch (technology) {
                case GPRS:
                case EDGE:
                case GSM:
                case IDEN:
                    return _2G;
                case UMTS:
                case HSDPA:
                case HSUPA:
                case HSPA:
                case HSPAP:
                    return _3G;
                case CDMA:
                case EVDO0:
                case EVDOA:
                case EVDOB:
                case XRTT:
                case EHRPD:
                    return CDMA;
                case TD_SCDMA:
                    return TD_SCDMA;
                case LTE:
                case LTE_CA:
                case IWLAN:
                    return _4G;
                case NR_5G:
                case FIVEG_LTE:
                case FIVEG_UNKNOWN:
                    return _5G;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * NR (5G) connection state, as ServiceState reports it (none, restricted, not restricted,
     * connected).
     */
    enum ConnectionState {
        UNKNOWN(0), NOT_PERFORMED(1), NONE(3), RESTRICTED(4), NOT_RESTRICTED(5), CONNECTED(6);

        private final int code;

        ConnectionState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        static ConnectionState fromCode(int code) {
            for (ConnectionState s : values()) {
                if (s.code == code) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * TelephonyDisplayInfo override network types (0 none, 1 LTE CA, 2 LTE advanced pro, 3 NR NSA,
     * 4 NR NSA mmWave, 5 NR advanced).
     */
    enum DisplayNetworkType {
        UNKNOWN(0, -1), NOT_PERFORMED(1, -1), NONE(3, 0), LTE_CA(4, 1), LTE_ADVANCED_PRO(5, 2),
        NR_NSA(6, 3), NR_NSA_MMWAVE(7, 4), NR_ADVANCED(8, 5);

        private final int code;
        private final int overrideType;

        DisplayNetworkType(int code, int overrideType) {
            this.code = code;
            this.overrideType = overrideType;
        }

        int getCode() {
            return code;
        }

        static DisplayNetworkType fromOverrideNetworkType(int overrideNetworkType) {
            for (DisplayNetworkType t : values()) {
                if (t.overrideType >= 0 && t.overrideType == overrideNetworkType) return t;
            }
            return UNKNOWN;
        }
    }

    /**
     * CellInfo connection status (0 none, 1 primary serving, 2 secondary serving).
     */
    enum ConnectionStatus {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), NONE(3), PRIMARY_SERVING(4), SECONDARY_SERVING(5);

        private final int code;

        ConnectionStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        static ConnectionStatus fromCellConnectionStatus(int status) {
            switch (status) {
                case 0:
                    return NONE;
                case 1:
                    return PRIMARY_SERVING;
                case 2:
                    return SECONDARY_SERVING;
                default:
                    return UNKNOWN;
            }
        }
    }

    enum CsgState {
        CSG_UNKNOWN(0), CSG_NOT_PERFORMED(1), CSG_RESTRICTED(3), CSG_NOT_RESTRICTED(4);

        private final int code;

        CsgState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum NrBearerStatus {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), NONE(3), FREQUENCY_RANGE_1(4), FREQUENCY_RANGE_2(5);

        private final int code;

        NrBearerStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum DuplexMode {
        UNKNOWN(0), NOT_PERFORMED(1), FDD(3), TDD(4);

        private final int code;

        DuplexMode(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum EndcStatus {
        UNKNOWN(0), NOT_PERFORMED(1), AVAILABLE(3), NOT_AVAILABLE(4);

        private final int code;

        EndcStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum NrFrequencyRange {
        UNKNOWN(0), NOT_PERFORMED(1), LOW(3), MID(4), HIGH(5), MMWAVE(6);

        private final int code;

        NrFrequencyRange(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum CarrierAggregation {
        UNKNOWN(0), NOT_PERFORMED(1), USING_LTE_CA(3), NOT_USING_LTE_CA(4);

        private final int code;

        CarrierAggregation(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum ManualSelection {
        UNKNOWN(0), NOT_PERFORMED(1), YES(3), NO(4);

        private final int code;

        ManualSelection(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * SensorManager accuracy values (0 no contact/unreliable, 1 low, 2 medium, 3 high).
     */
    enum SensorStatus {
        UNKNOWN(0), NOT_PERFORMED(1), SENSOR_STATUS_NO_CONTACT(3), SENSOR_STATUS_UNRELIABLE(4),
        SENSOR_STATUS_LOW(5), SENSOR_STATUS_MEDIUM(6), SENSOR_STATUS_HIGH(7);

        private final int code;

        SensorStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * WifiInfo.getCurrentSecurityType values (-1 unknown, 0 open ... 13 DPP).
     */
    enum WifiSecurityType {
        UNKNOWN(0, -1), NOT_PERFORMED(1, -2), ERROR(2, -2), OPEN(3, 0), WEP(4, 1), PSK(5, 2),
        EAP(6, 3), SAE(7, 4), EAP_WPA3_ENTERPRISE_192_BIT(8, 5), OWE(9, 6), WAPI_PSK(10, 7),
        WAPI_CERT(11, 8), EAP_WPA3_ENTERPRISE(12, 9), OSEN(13, 10), PASSPOINT_R1_R2(14, 11),
        PASSPOINT_R3(15, 12), DPP(16, 13);

        private final int code;
        private final int securityType;

        WifiSecurityType(int code, int securityType) {
            this.code = code;
            this.securityType = securityType;
        }

        int getCode() {
            return code;
        }

        static WifiSecurityType fromSecurityType(int securityType) {
            for (WifiSecurityType t : values()) {
                if (t.securityType == securityType) return t;
            }
            return UNKNOWN;
        }
    }

    /**
     * ScanResult.WIFI_STANDARD_* values (0 unknown, 1 legacy, 4 11n, 5 11ac, 6 11ax, 7 11ad,
     * 8 11be).
     */
    enum WifiStandardType {
        UNKNOWN(0, 0), NOT_PERFORMED(1, -1), ERROR(2, -1), LEGACY(3, 1), WIFI_11N(4, 4),
        WIFI_11AC(5, 5), WIFI_11AX(6, 6), WIFI_11AD(7, 7), WIFI_11BE(8, 8);

        private final int code;
        private final int standard;

        WifiStandardType(int code, int standard) {
            this.code = code;
            this.standard = standard;
        }

        int getCode() {
            return code;
        }

        static WifiStandardType fromWifiStandard(int wifiStandard) {
            for (WifiStandardType t : values()) {
                if (t.standard == wifiStandard) return t;
            }
            return UNKNOWN;
        }
    }

    enum WifiBandType {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), BAND_24_GHZ(3), BAND_5_GHZ(4), BAND_6_GHZ(5), BAND_60_GHZ(6);

        private final int code;

        WifiBandType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * ScanResult.CHANNEL_WIDTH_* values (0 20 MHz, 1 40, 2 80, 3 160, 4 80+80, 5 320).
     */
    enum WifiChannelWidth {
        UNKNOWN(0, -1), NOT_PERFORMED(1, -2), WIDTH_20MHZ(3, 0), WIDTH_40MHZ(4, 1), WIDTH_80MHZ(5, 2),
        WIDTH_160MHZ(6, 3), WIDTH_80MHZ_PLUS_MHZ(7, 4), WIDTH_320MHZ(8, 5);

        private final int code;
        private final int channelWidth;

        WifiChannelWidth(int code, int channelWidth) {
            this.code = code;
            this.channelWidth = channelWidth;
        }

        int getCode() {
            return code;
        }

        static WifiChannelWidth fromChannelWidth(int channelWidth) {
            for (WifiChannelWidth w : values()) {
                if (w.channelWidth == channelWidth) return w;
            }
            return UNKNOWN;
        }
    }

    /**
     * ConnectivityManager network types (0 mobile, 1 Wi-Fi, 7 Bluetooth, 9 Ethernet, 17 VPN); the
     * others only come from NetworkCapabilities transports.
     */
    enum ActiveTransportType {
        UNKNOWN(0, -1), ERROR(2, -2), TYPE_MOBILE(3, 0), TYPE_WIFI(4, 1), TYPE_BLUETOOTH(5, 7),
        TYPE_ETHERNET(6, 9), TYPE_VPN(7, 17), TYPE_WIFI_AWARE(8, -3), TYPE_LOWPAN(9, -3), TYPE_USB(10, -3);

        private final int code;
        private final int networkType;

        ActiveTransportType(int code, int networkType) {
            this.code = code;
            this.networkType = networkType;
        }

        int getCode() {
            return code;
        }

        static ActiveTransportType fromNetworkType(int networkType) {
            for (ActiveTransportType t : values()) {
                if (t.networkType == networkType) return t;
            }
            return UNKNOWN;
        }
    }

    enum MeteredState {
        UNKNOWN(0), NOT_PERFORMED(1), METERED(3), NOT_METERED(4);

        private final int code;

        MeteredState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum MobileDataAllowedState {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), ALLOWED(3), NOT_ALLOWED(4);

        private final int code;

        MobileDataAllowedState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum MobileDataRoamingState {
        DATA_ON_ROAMING_ON(3), DATA_ON_ROAMING_OFF(4), DATA_OFF_ROAMING_ON(5), DATA_OFF_ROAMING_OFF(6),
        DATA_UNSUPPORTED_ROAMING_ON(7), DATA_UNSUPPORTED_ROAMING_OFF(8), DATA_ON_ROAMING_UNSUPPORTED(9),
        DATA_OFF_ROAMING_UNSUPPORTED(10);

        private final int code;

        MobileDataRoamingState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * TelephonyManager.DATA_ENABLED_REASON_* values (0 user, 1 policy, 2 carrier, 3 thermal,
     * 4 override).
     */
    enum MobileDataReason {
        USER(3, 0), POLICY(4, 1), CARRIER(5, 2), THERMAL(6, 3), OVERRIDE(7, 4);

        private final int code;
        private final int telephonyReason;

        MobileDataReason(int code, int telephonyReason) {
            this.code = code;
            this.telephonyReason = telephonyReason;
        }

        int getCode() {
            return code;
        }

        int getTelephonyReason() {
            return telephonyReason;
        }
    }

    /**
     * The "preferred_network_mode" setting (RIL network modes 0..33); the stored code is the
     * setting plus 3.
     */
    enum PreferredNetworkMode {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), WCDMA_PREF(3), GSM_ONLY(4), WCDMA_ONLY(5), GSM_UMTS(6),
        CDMA(7), CDMA_NO_EVDO(8), EVDO_NO_CDMA(9), GLOBAL(10), LTE_CDMA_EVDO(11), LTE_GSM_WCDMA(12),
        LTE_CDMA_EVDO_GSM_WCDMA(13), LTE_ONLY(14), LTE_WCDMA(15), TDSCDMA_ONLY(16), TDSCDMA_WCDMA(17),
        LTE_TDSCDMA(18), TDSCDMA_GSM(19), LTE_TDSCDMA_GSM(20), TDSCDMA_GSM_WCDMA(21), LTE_TDSCDMA_WCDMA(22),
        LTE_TDSCDMA_GSM_WCDMA(23), TDSCDMA_CDMA_EVDO_GSM_WCDMA(24), LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(25),
        NR_ONLY(26), NR_LTE(27), NR_LTE_CDMA_EVDO(28), NR_LTE_GSM_WCDMA(29), NR_LTE_CDMA_EVDO_GSM_WCDMA(30),
        NR_LTE_WCDMA(31), NR_LTE_TDSCDMA(32), NR_LTE_TDSCDMA_GSM(33), NR_LTE_TDSCDMA_WCDMA(34),
        NR_LTE_TDSCDMA_GSM_WCDMA(35), NR_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(36);

        private final int code;

        PreferredNetworkMode(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        static PreferredNetworkMode fromSettingsValue(int value) {
            for (PreferredNetworkMode m : values()) {
                if (m.code >= 3 && m.code - 3 == value) return m;
            }
            return UNKNOWN;
        }
    }

    enum CheckResult {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), YES(3), NO(4);

        private final int code;

        CheckResult(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum PermissionState {
        UNKNOWN(0), NOT_PERFORMED(1), ERROR(2), GRANTED(3), DENIED(4), NOT_AVAILABLE(5);

        private final int code;

        PermissionState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum LocationPrecision {
        UNKNOWN(0), NOT_PERFORMED(1), PRECISE(3), APPROXIMATE(4);

        private final int code;

        LocationPrecision(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * Default of the sample's app standby bucket until UsageStatsManager's bucket is read.
     */
    enum AppStandbyState {
        NOT_PERFORMED(1);

        private final int code;

        AppStandbyState(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    enum ProcessState {
        UNKNOWN(0, "Unknown"), FOREGROUND(3, "Foreground"), BACKGROUND(4, "Background");

        private final int code;
        private final String name;

        ProcessState(int code, String name) {
            this.code = code;
            this.name = name;
        }

        int getCode() {
            return code;
        }

        String getName() {
            return name;
        }

        static ProcessState fromValue(int value) {
            for (ProcessState s : values()) {
                if (s.code == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * ExoPlayer's C.NETWORK_TYPE_* values, the keys of its bandwidth-meter estimates.
     */
    enum NetworkType {
        TYPE_WIFI(2), TYPE_2G(3), TYPE_3G(4), TYPE_4G(5), TYPE_5G_SA(9), TYPE_5G_NSA(10), TYPE_5G(9),
        TYPE_5G_MMWAVE(10);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }
}
