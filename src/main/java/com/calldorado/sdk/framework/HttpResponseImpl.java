/*
 * Holds an HTTP response's status code, headers, body and server time, and moves it across an
 * Android Parcel. writeToParcel writes the code, a Bundle of header lists, the body length and the
 * body bytes. The private Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so the two must change together.
 */
package com.calldorado.sdk.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpResponseImpl implements HttpResponse {
    protected static final Parcelable.Creator<HttpResponseImpl> CREATOR = new Parcelable.Creator<HttpResponseImpl>() {
        @Override
        public HttpResponseImpl createFromParcel(Parcel parcel) {
            return new HttpResponseImpl(parcel);
        }

        @Override
        public HttpResponseImpl[] newArray(int i) {
            return new HttpResponseImpl[i];
        }
    };
    private final int responseCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private long serverTime;

    protected HttpResponseImpl(
            int responseCode,
            Map<String, List<String>> headers,
            byte[] body,
            long serverTime) {
        this.responseCode = responseCode;
        this.headers = headers;
        // The body is cloned here and again in getBody, so callers never share the stored array;
        // the headers map is kept as passed.
        this.body = body.clone();
        this.serverTime = serverTime;
    }

    private HttpResponseImpl(Parcel parcel) {
        // Response code
        responseCode = parcel.readInt();

        // Headers
        Bundle headersBundle = parcel.readBundle(getClass().getClassLoader());
        headers = new HashMap<>();
        // Each Bundle key holds one header's values as a string ArrayList, matching what
        // writeToParcel puts in.
        for (String key : headersBundle.keySet()) {
            headers.put(key, headersBundle.getStringArrayList(key));
        }

        // Body
        int length = parcel.readInt();
        // The length written just before the bytes sizes the array that readByteArray fills.
        body = new byte[length];
        parcel.readByteArray(body);
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        return body.clone();
    }

    @Override
    public String getBodyString() {
        return ByteProcessing.bytesToString(body);
    }

    @Override
    public long getServerTime() {
        return serverTime;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Response code
        parcel.writeInt(responseCode);

        // Header
        Bundle headersBundle = new Bundle();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Values are copied into an ArrayList because putStringArrayList accepts only that
            // list type.
            headersBundle.putStringArrayList(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        parcel.writeBundle(headersBundle);

        // Body
        parcel.writeInt(body.length);
        parcel.writeByteArray(body);
    }
}
