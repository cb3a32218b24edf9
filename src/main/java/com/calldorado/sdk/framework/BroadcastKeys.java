package com.calldorado.sdk.framework;

/**
 * Action and extra names of the framework's broadcasts. A sender and its receiver read the same
 * member. The actions sent between apps (start handover) have no package part, so every app that
 * embeds the SDK uses the same strings.
 */
/*package*/ final class BroadcastKeys {

    private BroadcastKeys() {
    }

    // Registration (API key to deployment key) result, TokenChecker to SDKStandard
    static String getRegistrationAction() {
        return "TUSdk.RegistrationResult";
    }

    static String getRegistrationExtra() {
        return "TUSdk.RegistrationRequest";
    }

    // Deployment-key check result, TokenChecker to NatManager
    static String getDkResultAction() {
        return "TUSdk.DeploymentKeyCheckResult";
    }

    static String getDkResultExtra() {
        return "TUSdk.DeploymentKeyCheckRequest";
    }

    // Another app asks the running SDK to hand over (system-wide)
    static String highPrioritySdkAction() {
        return "TUSdk.HighPrioritySdkStart";
    }

    static String deploymentKeyExtra() {
        return "TUSdk.DeploymentKey";
    }

    static String referrerExtra() {
        return "TUSdk.Referrer";
    }

    static String isDeploymentKeyExtra() {
        return "TUSdk.IsDeploymentKey";
    }

    static String packageNameKey() {
        return "TUSdk.PackageName";
    }

    // The stopped SDK tells the asking app to start (system-wide)
    static String sdkStartRequestAction() {
        return "TUSdk.SdkStartRequest";
    }

    // Database export result, ExportRunnable to NatManager
    static String exportCompleteAction() {
        return "TUSdk.ExportComplete";
    }

    static String exportSuccessKey() {
        return "TUSdk.ExportSuccess";
    }

    static String restartCollectionKey() {
        return "TUSdk.ExportFromStart";
    }

    static String insertConnectionKey() {
        return "TUSdk.ExportDbCleared";
    }

    // Database size limit reached
    static String getLimitAction() {
        return "TUSdk.DatabaseLimit";
    }

    static String getLimitExtraKey() {
        return "TUSdk.DatabaseLimitHardOrSoft";
    }

    // A new location fix
    static String getLocationUpdateAction() {
        return "TUSdk.LocationUpdate";
    }

    // The location client connected
    static String getPlayServicesConnectedAction() {
        return "TUSdk.PlayServicesConnected";
    }

    // Wi-Fi scan bundle, WifiScanReceiver to InsertDataHelper
    static String scanResultsKey() {
        return "TUSdk.WifiScanResults";
    }

    static String scanTimeKey() {
        return "TUSdk.WifiScanTime";
    }

    static String ssidKey() {
        return "TUSdk.Ssid";
    }

    static String primaryWifiInfoKey() {
        return "TUSdk.PrimaryWifiInfo";
    }

    static String secondaryWifiInfoKey() {
        return "TUSdk.SecondaryWifiInfo";
    }

    // Connection record, ConnectivityReceiver to NatManager
    static String connectionAction() {
        return "TUSdk.ConnectionChange";
    }

    static String connectionTypeKey() {
        return "TUSdk.Connection.connectionType";
    }

    static String bsicKey() {
        return "TUSdk.Connection.bsic";
    }

    static String bssidKey() {
        return "TUSdk.Connection.bssid";
    }

    static String cidKey() {
        return "TUSdk.Connection.cid";
    }

    static String wifiFrequencyKey() {
        return "TUSdk.Connection.wifiFrequency";
    }

    static String lacKey() {
        return "TUSdk.Connection.lac";
    }

    static String mccKey() {
        return "TUSdk.Connection.mcc";
    }

    static String mncKey() {
        return "TUSdk.Connection.mnc";
    }

    static String rfcnKey() {
        return "TUSdk.Connection.rfcn";
    }

    static String pciKey() {
        return "TUSdk.Connection.pci";
    }

    static String networkOperatorKey() {
        return "TUSdk.Connection.networkOperator";
    }

    static String wifiRssiKey() {
        return "TUSdk.Connection.wifiRssi";
    }

    static String connTechnologyKey() {
        return "TUSdk.Connection.connTechnology";
    }

    static String wifiLinkSpeedKey() {
        return "TUSdk.Connection.wifiLinkSpeed";
    }

    static String simOperatorKey() {
        return "TUSdk.Connection.simOperator";
    }

    static String timestampKey() {
        return "TUSdk.Connection.timestamp";
    }

    static String pscKey() {
        return "TUSdk.Connection.psc";
    }

    static String bandwidthKey() {
        return "TUSdk.Connection.bandwidth";
    }

    static String cpidKey() {
        return "TUSdk.Connection.cpid";
    }

    static String nrStateKey() {
        return "TUSdk.Connection.nrState";
    }

    static String nrBearerKey() {
        return "TUSdk.Connection.nrBearer";
    }

    static String nrFrequencyRangeKey() {
        return "TUSdk.Connection.nrFrequencyRange";
    }

    static String roamingStateKey() {
        return "TUSdk.Connection.roamingState";
    }

    static String meterednessKey() {
        return "TUSdk.Connection.meteredness";
    }

    static String dataSimSlotKey() {
        return "TUSdk.Connection.dataSimSlot";
    }

    static String voiceSimSlotKey() {
        return "TUSdk.Connection.voiceSimSlot";
    }

    static String carrierAggregationKey() {
        return "TUSdk.Connection.carrierAggregation";
    }

    static String duplexModeKey() {
        return "TUSdk.Connection.duplexMode";
    }

    static String cellBandwidthsKey() {
        return "TUSdk.Connection.cellBandwidths";
    }

    static String cellBandsKey() {
        return "TUSdk.Connection.cellBands";
    }

    static String wifiChannelWidthKey() {
        return "TUSdk.Connection.wifiChannelWidth";
    }

    static String wifiStandardKey() {
        return "TUSdk.Connection.wifiStandard";
    }

    static String wifiSecurityKey() {
        return "TUSdk.Connection.wifiSecurity";
    }

    static String wifiCenterFrequencyKey() {
        return "TUSdk.Connection.wifiCenterFrequency";
    }

    static String wifiMaxLinkSpeedKey() {
        return "TUSdk.Connection.wifiMaxLinkSpeed";
    }

    static String dataConnectionStateKey() {
        return "TUSdk.Connection.dataConnectionState";
    }

    static String supplicantStateKey() {
        return "TUSdk.Connection.supplicantState";
    }

    static String timeToIpKey() {
        return "TUSdk.Connection.timeToIp";
    }

    static String timeToConnectKey() {
        return "TUSdk.Connection.timeToConnect";
    }
}
