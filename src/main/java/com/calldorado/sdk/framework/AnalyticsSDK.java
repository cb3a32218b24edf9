package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * What a host app calls on the SDK object that SDKFactory.getTheSDK() hands out (SDKStandard).
 */
public interface AnalyticsSDK {

    void stopAnaService(Context cont) throws TUException;

    String getAnaServiceStatus(Context cont);

    @Deprecated
    void initializeWithApiKey(String apiKey, Context application, boolean consent) throws TUException;

    @Deprecated
    void initializeWithApiKey(String apiKey, Context application, boolean consent, Class serviceClass) throws TUException;

    void initializeWithApiKey(String apiKey, Context application) throws TUException;

    void initializeWithApiKey(boolean allowBackgroundLoc, String apiKey, Context application, Class serviceClass) throws TUException;

    void initializeWithApiKey(String apiKey, boolean allowBackgroundLoc, Context application) throws Exception;

    void setConfig(SDKConfig config) throws TUException;

    void setStringParameter(String param, Context context);

    void allowBackgroundLocation(Context ctx, boolean isAllow);

    void userConsent(Context ctx, boolean isConsent);

    boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter);

    boolean unRegisterReceiver(Context context, BroadcastReceiver receiver);
}
