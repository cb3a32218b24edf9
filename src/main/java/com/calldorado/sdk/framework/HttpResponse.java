package com.calldorado.sdk.framework;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * A finished HTTP exchange as HttpDownloader returns it.
 */
/*package*/ interface HttpResponse extends Parcelable {

    int getResponseCode();

    Map<String, List<String>> getHeaders();

    byte[] getBody();

    String getBodyString();

    long getServerTime();
}
