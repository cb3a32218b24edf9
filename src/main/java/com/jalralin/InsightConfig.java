package com.jalralin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, read from the JSON text given to InsightCore.init. Keys (all
 * optional): projectId, timeServerSync, ntpServer, ntpPort, statsDatabase, icmpPing,
 * httpDownload, httpUpload, speedtestSockets, speedtestPort, pingCount, pingServers,
 * downloadServers, uploadServers (comma-separated "host" or "host:port"), ispLookupUrl.
 */
public class InsightConfig {
    private final JSONObject json;

    public InsightConfig(String config) {
        try {
            json = new JSONObject(config == null || config.isEmpty() ? "{}" : config);
        } catch (JSONException e) {
            throw new IllegalArgumentException("insight config is not a JSON object", e);
        }
    }

    public String getProjectId() {
        return json.optString("projectId", "");
    }

    public boolean isTimeServerSyncEnabled() {
        return json.optBoolean("timeServerSync", false);
    }

    /** The NTP host; the caller's default when the config names none. */
    public String getNtpServer(String defaultServer) {
        return json.optString("ntpServer", defaultServer);
    }

    /** 0 when unset: the client's standard port. */
    public int getNtpPort() {
        return json.optInt("ntpPort", 0);
    }

    public boolean isStatsDatabaseEnabled() {
        return json.optBoolean("statsDatabase", true);
    }

    public boolean isIcmpPingEnabled() {
        return json.optBoolean("icmpPing", false);
    }

    public boolean isHttpDownloadEnabled() {
        return json.optBoolean("httpDownload", false);
    }

    public boolean isHttpUploadEnabled() {
        return json.optBoolean("httpUpload", false);
    }

    public int getSpeedtestSockets() {
        return json.optInt("speedtestSockets", 4);
    }

    /** 20000 selects the speed-test servers' TCP protocol; any other port, HTTP. */
    public int getSpeedtestPort() {
        return json.optInt("speedtestPort", 20000);
    }

    public int getPingCount() {
        return json.optInt("pingCount", 10);
    }

    public String getPingServers() {
        return json.optString("pingServers", "");
    }

    public String getDownloadServers() {
        return json.optString("downloadServers", "");
    }

    public String getUploadServers() {
        return json.optString("uploadServers", "");
    }

    /** Empty: no online ISP lookup. */
    public String getIspLookupUrl() {
        return json.optString("ispLookupUrl", "");
    }
}
