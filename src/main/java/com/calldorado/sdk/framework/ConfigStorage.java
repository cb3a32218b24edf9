package com.calldorado.sdk.framework;

/**
 * Key/value store of the downloaded configuration: each top-level key of the config holds its JSON.
 */
/*package*/ interface ConfigStorage {

    String getValue(String key);

    void putValue(String key, String value);

    void clearAll();
}
