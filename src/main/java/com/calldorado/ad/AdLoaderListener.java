package com.calldorado.ad;

/**
 * Receives the one result of an ad loader's request.
 */
public interface AdLoaderListener {

    void onLoaded();

    void onFailed(String errorMessage);

    /**
     * Why a request failed: the network had no ad to give, or anything else.
     */
    enum AdErrorType {
        ERROR_NO_FILL,
        ERROR_GENERIC
    }
}
