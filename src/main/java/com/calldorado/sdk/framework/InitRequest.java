package com.calldorado.sdk.framework;

import android.content.Context;

import java.io.Serializable;

/**
 * One registration or deployment-key check request. TokenChecker fills in the outcome and
 * broadcasts the object; SDKStandard and NatManager read it back from the intent extra.
 */
class InitRequest implements Serializable {
    private final transient Context context;
    private String deploymentKey;
    private final String apiKey;
    private final boolean sendResult;
    private final String referrer;
    private final boolean fromInit;
    private boolean success;

    InitRequest(Context context, String deploymentKey, String apiKey, boolean sendResult, String referrer, boolean fromInit) {
        this.context = context;
        this.deploymentKey = deploymentKey;
        this.apiKey = apiKey;
        this.sendResult = sendResult;
        this.referrer = referrer;
        this.fromInit = fromInit;
    }

    Context getContext() {
        return context;
    }

    String getDeploymentKey() {
        return deploymentKey;
    }

    void setDeploymentKey(String deploymentKey) {
        this.deploymentKey = deploymentKey;
    }

    String getApiKey() {
        return apiKey;
    }

    String getReferrer() {
        return referrer;
    }

    boolean shouldBroadcast() {
        return sendResult;
    }

    boolean isFromInit() {
        return fromInit;
    }

    boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    // A key that passed its check is an active key.
    boolean isActive() {
        return success;
    }
}
