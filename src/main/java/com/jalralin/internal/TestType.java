package com.jalralin.internal;

public enum TestType {
    TEST_TCPPING, TEST_TCPDOWNLOAD, TEST_TCPUPLOAD
}
