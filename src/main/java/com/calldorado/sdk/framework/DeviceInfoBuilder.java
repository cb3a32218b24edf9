package com.calldorado.sdk.framework;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device part of a log upload: ArchivingLogger writes it to the info file, reads "deviceId"
 * back to see whether the device changed, and sends the object as "device".
 */
class DeviceInfoBuilder {
    private final LogStorageConfig config;

    DeviceInfoBuilder(LogStorageConfig config) {
        this.config = config;
    }

    String buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", DataSender.getUid(config.getContext()));
        json.put("deploymentKey", config.getDeploymentKey());
        json.put("sdkReportingName", config.getSdkReportingName());
        json.put("sdkVersion", config.getSdkVersion());
        json.put("dbVersion", config.getDbVersion());
        json.put("gpsVersion", config.getGpsVersion());
        json.put("packageName", config.getContext().getPackageName());
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("os", DataSender.getDeviceType());
        json.put("osVersion", DataSender.getOsVersion());
        json.put("apiLevel", Build.VERSION.SDK_INT);
        return json.toString();
    }
}
